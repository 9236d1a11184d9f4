// Stands in for legacy AdMob's Ad (a parameter type of AdListener).
package com.google.ads;

public interface Ad {
}
