# Stand-in for the app's backend API (/api/, /share/), its GCM registration server, Google's OAuth2 userinfo,
# the image-resizing proxy, and the image and article hosts that feed items link to. Standard library only.
import json, re, struct, sys, threading, time, zlib, email, email.policy
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

PORT = 18089
LOCK = threading.RLock()
S = {}  # the store: the data file plus everything recorded at run time
ITEM_LISTS = ("feed", "ads", "official_mvs", "products", "tweets")


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


def ts(s):
    try:
        return datetime.strptime(s, "%Y-%m-%dT%H:%M:%S.%fZ").replace(tzinfo=timezone.utc).timestamp()
    except (TypeError, ValueError):
        return 0


def load(path):
    with open(path, encoding="utf-8") as f:
        S.update(json.load(f))
    for k in ITEM_LISTS + ("users", "chats", "events", "notices", "albums", "accounts"):
        S.setdefault(k, [])
    for k in ("images", "articles", "groups", "access"):
        S.setdefault(k, {})
    S.update(tracks=[], events_posted=[], mobilead_clicks={}, gcm_ids=[], uploads={}, pngs={}, seq=1000)  # generated ids start at 1000, past the data file's


def next_id(prefix):
    S["seq"] += 1
    return "%s%d" % (prefix, S["seq"])


# ---- PNG: solid-colour generation, minimal decode/encode (8-bit, non-interlaced), image sizes ----
def png_encode(w, h, bpp, rows):
    ctype = {1: 0, 2: 4, 3: 2, 4: 6}[bpp]
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    raw = b"".join(b"\0" + r for r in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, ctype, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 6)) + chunk(b"IEND", b""))


def png_decode(data):
    """Returns (w, h, bpp, rows) or None for anything this decoder does not handle."""
    if data[:8] != b"\x89PNG\r\n\x1a\n":
        return None
    pos, idat, hdr = 8, b"", None
    while pos + 8 <= len(data):
        n, t = struct.unpack(">I4s", data[pos:pos + 8])
        if t == b"IHDR":
            hdr = struct.unpack(">IIBBBBB", data[pos + 8:pos + 21])
        elif t == b"IDAT":
            idat += data[pos + 8:pos + 8 + n]
        pos += 12 + n
    if not hdr or hdr[2] != 8 or hdr[3] not in (0, 2, 4, 6) or hdr[6]:
        return None
    w, h, bpp = hdr[0], hdr[1], {0: 1, 4: 2, 2: 3, 6: 4}[hdr[3]]
    raw, stride, rows, prev = zlib.decompress(idat), w * bpp, [], bytearray(w * bpp)
    for y in range(h):
        f, cur = raw[y * (stride + 1)], bytearray(raw[y * (stride + 1) + 1:(y + 1) * (stride + 1)])
        for i in range(stride) if f else ():
            a = cur[i - bpp] if i >= bpp else 0
            b, c = prev[i], prev[i - bpp] if i >= bpp else 0
            if f == 1: cur[i] = (cur[i] + a) & 255
            elif f == 2: cur[i] = (cur[i] + b) & 255
            elif f == 3: cur[i] = (cur[i] + (a + b) // 2) & 255
            elif f == 4:
                p = a + b - c
                pa, pb, pc = abs(p - a), abs(p - b), abs(p - c)
                cur[i] = (cur[i] + (a if pa <= pb and pa <= pc else b if pb <= pc else c)) & 255
        rows.append(bytes(cur))
        prev = cur
    return w, h, bpp, rows


def scale(data, max_width=None, width=None, height=None):
    img = png_decode(data)
    if not img:
        return data
    w, h, bpp, rows = img
    if width and height:
        nw, nh = width, height
    elif max_width and max_width < w:
        nw, nh = max_width, max(1, h * max_width // w)
    else:
        return data
    xs = [x * w // nw for x in range(nw)]
    out = [b"".join(rows[y * h // nh][x * bpp:(x + 1) * bpp] for x in xs) for y in range(nh)]
    return png_encode(nw, nh, bpp, out)


def image_size(data):
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        return struct.unpack(">II", data[16:24])
    if data[:2] == b"\xff\xd8":  # JPEG: find the first SOFn marker
        pos = 2
        while pos + 9 < len(data):
            marker, n = data[pos + 1], struct.unpack(">H", data[pos + 2:pos + 4])[0]
            if 0xc0 <= marker <= 0xcf and marker not in (0xc4, 0xc8, 0xcc):
                h, w = struct.unpack(">HH", data[pos + 5:pos + 9])
                return w, h
            pos += 2 + n
    return 0, 0


def solid_png(name):
    spec = S["images"].get(name)
    if spec is None:
        return None
    if name not in S["pngs"]:  # spec: ["#rrggbb", width, height]
        S["pngs"][name] = png_encode(spec[1], spec[2], 3, [bytes.fromhex(spec[0][1:7]) * spec[1]] * spec[2])
    return S["pngs"][name]


def local_image(url):
    """Image bytes for a URL this server serves itself; None for any other URL."""
    u = urlsplit(url)
    if u.hostname not in ("127.0.0.1", "localhost"):
        return None
    m = re.match(r"^/img/(.+)\.png$", u.path)
    if m:
        return solid_png(m.group(1))
    m = re.match(r"^/attachments/(.+)$", u.path)
    return S["uploads"].get(m.group(1)) if m else None


def store_upload(data):
    name = next_id("a") + (".png" if data[:4] == b"\x89PNG" else ".jpg")
    S["uploads"][name] = data
    w, h = image_size(data)
    return {"url": "http://127.0.0.1:%d/attachments/%s" % (PORT, name), "width": w, "height": h}


# ---- store look-ups and JSON views ----
def find_item(cid):
    for k in ITEM_LISTS:
        for it in S[k]:
            if it.get("_id") == cid:
                return it
    return None


def user_by_id(uid):
    return next((u for u in S["users"] if u["_id"] == uid or u.get("email") == uid), None)


def user_by_email(mail, create=True):
    mail = (mail or "").strip().lower()
    if not mail or mail == "null":
        return None
    u = next((u for u in S["users"] if u.get("email", "").lower() == mail), None)
    if u is None and create:
        u = {"_id": next_id("u"), "email": mail, "name": mail.split("@")[0], "image": ""}
        S["users"].append(u)
    return u


def user_json(uid):
    u = user_by_id(uid) or {"_id": uid}
    return {"_id": u["_id"], "id": u["_id"], "name": u.get("name", ""), "image": u.get("image", ""), "email": u.get("email", "")}


def chat_by_id(cid):
    return next((c for c in S["chats"] if c["_id"] == cid), None)


def msg_json(chat, m):
    o = {"_id": m["_id"], "message": m.get("message", ""), "created_at": m["created_at"], "created_by": user_json(m["created_by"])}
    if m.get("attachments"):
        o["attachments"] = m["attachments"]
    q = next((x for x in chat["messages"] if x["_id"] == m.get("quote")), None)
    if q:
        o["quote"] = msg_json(chat, q)
    return o


def activity(chat):
    return max([chat["created_at"]] + [m["created_at"] for m in chat["messages"]], key=ts)


def chat_json(chat, viewer=None):
    o = {"id": chat["_id"], "_id": chat["_id"], "topic": chat.get("topic", ""), "description": chat.get("description", ""),
         "created_at": chat["created_at"], "created_by": user_json(chat["created_by"]),
         "views_count": chat.get("views_count", 0), "replies_count": len(chat["messages"]),
         "last_message": msg_json(chat, chat["messages"][-1]) if chat["messages"] else {},
         "featured": chat.get("featured", False)}
    if chat.get("members"):  # a private chat: "friend" is the member who is not the viewer
        o["friend"] = user_json(next((m for m in chat["members"] if m != viewer), chat["members"][-1]))
    if chat.get("attachments"):
        o["attachments"] = chat["attachments"]
    item = find_item(chat.get("feed_item_id"))
    if item:
        o["feed_item"] = item_json(item)
    return o


def clicks(cid, actions=("click", "favorite", "share")):
    return sum(1 for t in S["tracks"] if t.get("id") == cid and t.get("action") in actions)


def item_json(it):
    o = {k: v for k, v in it.items() if k != "extra"}
    o["fav_count"] = it.get("fav_count", 0) + clicks(it["_id"], ("favorite",))
    chat = chat_by_id(it["_id"]) if it.get("type") == "discussion" else None
    if chat:  # a discussion item is the chat with the same id
        o["replies_count"] = len(chat["messages"])
        if chat["messages"]:
            o["last_message"] = msg_json(chat, chat["messages"][-1])
    return o


def page(lst, q, default_limit=20):
    off, lim = int(q.get("offset", 0) or 0), int(q.get("limit", 0) or 0) or default_limit
    return lst[off:off + lim]


def feed(q):
    items = [it for it in S["feed"] if not it.get("extra") or q.get("extra") == "true"]
    filt = q.get("filter", "all")
    if filt not in ("", "all"):
        items = [it for it in items if filt in (it.get("type"), it.get("video_type"))]
    if q.get("min_date"):
        items = [it for it in items if ts(it.get("date")) > ts(q["min_date"])]
    if q.get("max_date"):  # sent only by the grouped feed, whose offset also counts cover pages: the date is the cursor
        items = [it for it in items if ts(it.get("date")) < ts(q["max_date"])]
        q = dict(q, offset=0)
    items.sort(key=lambda it: ts(it.get("date")), reverse=True)
    if q.get("mode", "popular") == "popular":
        items.sort(key=lambda it: it.get("fav_count", 0) + clicks(it["_id"]), reverse=True)
    res = {}
    if q.get("type") == "grouped":  # items of one category stay together, each group where its first item ranks
        rank = {}
        for it in items:
            rank.setdefault(it.get("item_category"), len(rank))
        items.sort(key=lambda it: rank[it.get("item_category")])
        grouped = res["grouped"] = {}
        for c, g in S["groups"].items():
            top = [it for it in S["feed"] if it.get("item_category") == c and not it.get("extra")][:3]
            grouped.update({"cover-" + c: g["cover"], "name-" + c: g["name"],
                            "titles-" + c: [it["title"] for it in top], "times-" + c: [it["date"] for it in top]})
    res["feed"] = [item_json(it) for it in page(items, q)]
    if q.get("ad") == "1":
        res["ad"] = [dict(item_json(a), type="ad") for a in S["ads"]]
    return res


def search(q):
    words, filt = q.get("q", "").lower(), q.get("filters", "all")
    return [item_json(it) for it in S["feed"] + S["official_mvs"]
            if (words in it.get("title", "").lower() or words in it.get("description", "").lower())
            and not it.get("extra") and filt in ("", "all", it.get("type"), it.get("video_type"))]


# ---- lyrics: GET lyrics/album/{id} -> {"result":{"tracks":[{_id,title,track,videoId}]}}
#              GET lyrics/song/{id}  -> {"result":{"lyrics":[{"lang","content"}]}}
def album_json(a):
    return {k: (len(v) if k == "tracks" else v) for k, v in a.items()}


def album_tracks(aid):
    a = next((a for a in S["albums"] if a["_id"] == aid), None)
    return a and {"tracks": [{k: v for k, v in t.items() if k != "lyrics"} for t in a["tracks"]]}


def song(tid):
    t = next((t for a in S["albums"] for t in a["tracks"] if t["_id"] == tid), None)
    return t and {"lyrics": t.get("lyrics", [])}


# ---- chats ----
def chat_list(q, chats, viewer=None, popular=False):
    chats = sorted([c for c in chats if not c.get("deleted")], key=lambda c: ts(activity(c)), reverse=True)
    if popular:
        chats.sort(key=lambda c: (c.get("featured", False), len(c["messages"]), c.get("views_count", 0)), reverse=True)
    return {"chats": [chat_json(c, viewer) for c in page(chats, q)]}


def create_chat(form, files):
    u = user_by_email(form.get("email"))
    uid = u and u["_id"]
    if form.get("friend_id"):
        pair = {uid, form["friend_id"]}
        chat = next((c for c in S["chats"] if set(c.get("members", ())) == pair and not c.get("deleted")), None)
        if chat is None:
            chat = {"_id": next_id("c"), "created_at": now(), "created_by": uid, "members": [uid, form["friend_id"]], "messages": []}
            S["chats"].append(chat)
        return {"chat": chat_json(chat, uid)}
    chat = {"_id": next_id("c"), "created_at": now(), "created_by": uid, "topic": unquote(form.get("topic", "")),
            "feed_item_id": form.get("feed_item_id"), "messages": [],
            "attachments": [store_upload(d) for d in files]}
    S["chats"].append(chat)
    return {"chat": chat_json(chat, uid)}


def chat_post(parts, form, files):
    chat = chat_by_id(parts[1])
    if chat is None or len(parts) > 2 and parts[-1] not in ("report", "delete"):
        return 404, {"meta": {"msg": "not found"}}
    if len(parts) == 2:  # a new message
        u = user_by_email(form.get("email"))
        m = {"_id": next_id("m"), "message": unquote(form.get("message", "")), "created_at": now(), "created_by": u and u["_id"],
             "quote": form.get("quote"), "attachments": [store_upload(d) for d in files]}
        chat["messages"].append(m)
        return 200, {"meta": {"msg": "ok"}, "result": {"message": msg_json(chat, m)}}
    target = next((m for m in chat["messages"] if m["_id"] == parts[2]), None) if len(parts) == 4 else chat
    if target is None:
        return 404, {"meta": {"msg": "message not found"}}
    if parts[-1] == "report":
        target["reports"] = target.get("reports", 0) + 1
    elif target is chat:
        chat["deleted"] = True
    else:
        chat["messages"].remove(target)
    return 200, {"meta": {"msg": "ok"}, "result": {}}


# ---- request handling ----
def form_of(body, ctype):
    if ctype.startswith("multipart/"):
        msg = email.message_from_bytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body, policy=email.policy.HTTP)
        form, files = {}, []
        for p in msg.iter_parts():
            data = p.get_payload(decode=True) or b""
            if p.get_filename() is not None:
                files.append(data)
            else:
                form[p.get_param("name", header="content-disposition")] = data.decode("utf-8", "replace")
        return form, files
    return {k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()}, []


def api_get(parts, q):
    p0 = parts[0]
    if parts == ["feed"]:
        return {"result": feed(q)}
    if parts[:2] == ["feed", "item"] and len(parts) == 3:
        it = find_item(parts[2])
        return it and {"result": {"feed": item_json(it)}}
    if parts == ["search"]:
        return {"result": {"content": search(q)}}
    if parts == ["access"]:
        return {"permissions": S["access"].get(q.get("email", "").lower(), {})}
    if p0 == "channel":
        # the app's first request sends no offset/limit, and it loads more five pages of four before the end
        return {"result": {"videos": [item_json(it) for it in page(S["official_mvs"], q, 24)]}}
    if parts == ["merchandise"]:
        c, n, lim = q.get("country", ""), max(1, int(q.get("page", 1) or 1)), int(q.get("limit", 0) or 20)
        prods = [p for p in S["products"] if not c or p.get("country", "") in ("", c)]
        return {"result": {"products": [dict(item_json(p), type="merchandise") for p in prods[(n - 1) * lim:n * lim]]}}
    if parts == ["tweet"]:
        return {"result": {"tweets": [item_json(t) for t in page(S["tweets"], q)]}}
    if parts == ["event", "artist"]:
        return {"result": {"events": page(S["events"], q)}}
    if parts == ["mobilead", "list"]:
        return {"result": {"ads": page(S["notices"], q)}}
    if p0 == "user" and len(parts) == 2:
        u = user_by_id(parts[1])
        if u:
            o = dict(user_json(u["_id"]), chats_count=sum(1 for c in S["chats"] if c["created_by"] == u["_id"] and not c.get("deleted")),
                     chat_messages_count=sum(1 for c in S["chats"] if not c.get("deleted") for m in c["messages"] if m["created_by"] == u["_id"]))
            return {"result": {"user": o}}
        return None
    if p0 == "user" and len(parts) == 3:
        uid = parts[1]
        if parts[2] == "friend":
            return {"result": chat_list(q, [c for c in S["chats"] if uid in c.get("members", ())], uid)}
        mine = [c for c in S["chats"] if not c.get("members") and (c["created_by"] == uid or any(m["created_by"] == uid for m in c["messages"]))]
        return {"result": chat_list(q, mine, uid)}
    if parts == ["chat"]:
        return {"result": chat_list(q, [c for c in S["chats"] if not c.get("members")], popular=q.get("type") == "popular")}
    if p0 == "chat" and len(parts) == 2:
        chat = chat_by_id(parts[1])
        if chat and not chat.get("deleted"):
            chat["views_count"] = chat.get("views_count", 0) + 1
            u = user_by_email(q.get("email"), False)
            o = chat_json(chat, u and u["_id"])
            o["messages"] = [msg_json(chat, m) for m in page(chat["messages"], q)]
            return {"result": {"chat": o}}
        return None
    if parts == ["lyrics", "albums"]:
        return {"result": [album_json(a) for a in S["albums"]]}
    if parts[:2] == ["lyrics", "album"] and len(parts) == 3:
        r = album_tracks(parts[2])
        return r and {"result": r}
    if parts[:2] == ["lyrics", "song"] and len(parts) == 3:
        r = song(parts[2])
        return r and {"result": r}
    return None


def api_post(parts, form, files):
    ok = {"meta": {"msg": "ok"}}
    if parts[:2] == ["feed", "item"] and len(parts) == 3:
        it = find_item(parts[2])
        if it is None:
            return 404, {"meta": {"msg": "item not found"}}
        if form.get("action") == "flag":
            it["reports"] = it.get("reports", 0) + 1
        return 200, ok
    if parts == ["track"]:
        S["tracks"].append(form)
        return 200, ok
    if parts == ["e"]:
        props = {k[11:-1]: v for k, v in form.items() if k.startswith("properties[")}
        S["events_posted"].append(dict({k: v for k, v in form.items() if not k.startswith("properties[")}, properties=props))
        return 200, ok
    if parts[0] == "mobilead" and len(parts) == 2:
        S["mobilead_clicks"][parts[1]] = S["mobilead_clicks"].get(parts[1], 0) + 1
        return 200, ok
    if parts == ["user"]:
        u = user_by_email(form.get("email")) or {"_id": next_id("u")}
        if u not in S["users"]:
            S["users"].append(u)
        u.update({k: v for k, v in form.items() if k in ("name", "created", "time_of_day", "timezone", "lang")})
        if "image_url" in form:
            u["image"] = form["image_url"]
        return 200, {"meta": {"msg": "ok"}, "result": {"user": dict(u, id=u["_id"])}}
    if parts == ["chat"]:
        return 200, dict(ok, result=create_chat(form, files))
    if parts[0] == "chat" and len(parts) in (2, 3, 4):
        return chat_post(parts, form, files)
    return 404, {"meta": {"msg": "not found"}}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode() if not isinstance(body, str) else body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", ""):
            out = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0], 16)
                out += self.rfile.read(n)
                self.rfile.readline()
                if n == 0:
                    return out
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def handle_one(self, method):
        u = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        path = u.path
        body = self.body() if method == "POST" else b""
        with LOCK:
            if path.startswith("/api/"):
                parts = [unquote(p) for p in path[5:].split("/") if p]
                if not parts:
                    return self.send(404, {"meta": {"msg": "not found"}})
                if method == "GET":
                    r = api_get(parts, q)
                    return self.send(200, r) if r else self.send(404, {"meta": {"msg": "not found"}})
                form, files = form_of(body, self.headers.get("Content-Type", ""))
                return self.send(*api_post(parts, form, files))
            if path in ("/gcm/register", "/gcm/unregister") and method == "POST":
                rid = form_of(body, "")[0].get("regId", "")
                if path.endswith("/register") and rid not in S["gcm_ids"]:
                    S["gcm_ids"].append(rid)
                elif path.endswith("/unregister") and rid in S["gcm_ids"]:
                    S["gcm_ids"].remove(rid)
                return self.send(200, {"meta": {"msg": "ok"}})
            if path == "/gcm/ids":
                return self.send(200, {"ids": S["gcm_ids"]})
            if path == "/oauth2/v1/userinfo":
                a = next((a for a in S["accounts"] if a["token"] == q.get("access_token")), None)
                if a is None:
                    return self.send(401, {"error": {"code": 401, "message": "Invalid Credentials"}})
                u = user_by_email(a["email"], False)
                return self.send(200, {"id": u["_id"] if u else a["email"], "email": a["email"], "name": a["name"], "picture": a["picture"]})
            if path == "/image":
                data = local_image(q.get("url", ""))
                if data is None:
                    return self.send(404, {"meta": {"msg": "image not found"}})
                num = lambda k: int(float(q[k])) if q.get(k) else None
                data = scale(data, num("max_width"), num("width"), num("height"))
                return self.send(200, data, "image/png" if data[:4] == b"\x89PNG" else "image/jpeg")
            if path.startswith(("/img/", "/attachments/")):
                data = local_image("http://127.0.0.1" + path)
                return self.send(200, data, "image/png" if data[:4] == b"\x89PNG" else "image/jpeg") if data else self.send(404, b"", "text/plain")
            m = re.match(r"^/article/(.+)\.html$", path)
            if m and m.group(1) in S["articles"]:
                return self.send(200, S["articles"][m.group(1)], "text/html; charset=utf-8")
            if path.startswith("/share/"):
                it = find_item(path.rstrip("/").split("/")[-1])
                title = it["title"] if it else "Shared content"
                return self.send(200, "<html><head><title>%s</title></head><body><h1>%s</h1></body></html>" % (title, title), "text/html; charset=utf-8")
            if path == "/_state":
                return self.send(200, {k: S[k] for k in ("tracks", "events_posted", "mobilead_clicks", "gcm_ids", "users")}
                                 | {"reports": {it["_id"]: it["reports"] for k in ITEM_LISTS for it in S[k] if it.get("reports")},
                                    "chat_reports": {c["_id"] + ("/" + m["_id"] if m is not c else ""): m["reports"]
                                                     for c in S["chats"] for m in [c] + c["messages"] if m.get("reports")}})
            self.send(404, {"meta": {"msg": "not found"}})

    def run(self, method):
        try:
            self.handle_one(method)
        except Exception as e:  # answer, never crash the server
            try:
                self.send(500, {"meta": {"msg": "error: %r" % e}})
            except Exception:
                pass

    def do_GET(self):
        self.run("GET")

    def do_POST(self):
        self.run("POST")

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (time.strftime("%H:%M:%S"), fmt % args))


if __name__ == "__main__":
    load(sys.argv[1] if len(sys.argv) > 1 else "stubs/server/data.json")
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
