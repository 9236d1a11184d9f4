// Stands in for Google Tag Manager v3's Container (holds no tags or macros).
package com.google.tagmanager;

public class Container {
}
