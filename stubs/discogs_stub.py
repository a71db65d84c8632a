# Stand-in for the Discogs API (api.discogs.com) used by Solvavex Collection's DiscogsApi:
# a small local server answering search, release, master, marketplace and image requests
# from the fictional catalogue in stubs/catalogue.json. It is not the real service.
# Run: python3 stubs/discogs_stub.py [port] [host]   (defaults: 8089, 127.0.0.1)
import json
import os
import re
import struct
import sys
import unicodedata
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "catalogue.json"), encoding="utf-8") as f:
    CATALOGUE = json.load(f)
ARTISTS = {a["id"]: a for a in CATALOGUE["artists"]}
MASTERS = {m["id"]: m for m in CATALOGUE["masters"]}
RELEASES = {r["id"]: r for r in CATALOGUE["releases"]}

# Price suggestion multipliers applied to a release's base (VG+) price.
CONDITIONS = [("Mint (M)", 1.6), ("Near Mint (NM or M-)", 1.3), ("Very Good Plus (VG+)", 1.0),
              ("Very Good (VG)", 0.7), ("Good Plus (G+)", 0.5), ("Good (G)", 0.35),
              ("Fair (F)", 0.2), ("Poor (P)", 0.1)]


def fold(text):
    """Lower-case and strip accents, for case/accent-insensitive matching."""
    text = unicodedata.normalize("NFKD", str(text))
    return "".join(c for c in text if not unicodedata.combining(c)).casefold()


def digits(text):
    """Digits only, without leading zeros (so a UPC-A matches its EAN-13 form)."""
    return re.sub(r"\D", "", text).lstrip("0")


def uniq(items):
    return list(dict.fromkeys(items))


def artists_of(entry):
    return [{"name": ARTISTS[i]["name"], "id": i} for i in entry["artist_ids"]]


def artist_name(entry):
    return ", ".join(a["name"] for a in artists_of(entry))


def cover_size(entry_id):
    """Each cover's size carries its id (the Gemini stand-in reads it back from a photo of it)."""
    return 64 + entry_id % 1000, 64 + entry_id // 1000


def images(base, entry_id):
    uri = f"{base}/images/{entry_id}.png"
    width, height = cover_size(entry_id)
    return [{"type": "primary", "uri": uri, "uri150": uri, "width": width, "height": height}]


def tracklist(release):
    return [{"position": p, "title": t, "duration": d, "type_": "track"} for p, t, d in release["tracklist"]]


def master_releases(master):
    return [r for r in RELEASES.values() if r["master_id"] == master["id"]]


def release_entry(r, base):
    """A search result for a release, plus the text used by the q filter."""
    entry = {
        "id": r["id"], "type": "release", "title": f"{artist_name(r)} - {r['title']}", "year": str(r["year"]),
        "format": uniq(x for f in r["formats"] for x in [f["name"], *f["descriptions"]]),
        "genre": r["genres"], "style": r["styles"], "label": uniq(l["name"] for l in r["labels"]),
        "catno": r["labels"][0]["catno"] if r["labels"] else "", "country": r["country"],
        "barcode": r["barcodes"], "master_id": r["master_id"] or 0,
        "cover_image": f"{base}/images/{r['id']}.png", "thumb": f"{base}/images/{r['id']}.png",
        "resource_url": f"{base}/releases/{r['id']}", "uri": f"/release/{r['id']}",
    }
    text = " ".join([artist_name(r), r["title"], *(l["name"] + " " + l["catno"] for l in r["labels"]), *r["barcodes"]])
    return entry, text


def master_entry(m, base):
    rels = master_releases(m)
    main = RELEASES[m["main_release"]]
    entry = {
        "id": m["id"], "type": "master", "title": f"{artist_name(m)} - {m['title']}", "year": str(m["year"]),
        "format": uniq(f["name"] for r in rels for f in r["formats"]),
        "genre": main["genres"], "style": main["styles"], "label": uniq(l["name"] for r in rels for l in r["labels"]),
        "catno": "", "country": None, "barcode": [], "master_id": None,
        "cover_image": f"{base}/images/{m['id']}.png", "thumb": f"{base}/images/{m['id']}.png",
        "resource_url": f"{base}/masters/{m['id']}", "uri": f"/master/{m['id']}",
    }
    text = " ".join([artist_name(m), m["title"], *entry["label"]])
    return entry, text


def search(params, base):
    q = [fold(w) for w in params.get("q", "").split()]
    barcode = params.get("barcode", "").strip()
    artist = fold(params.get("artist", "").strip())
    genre = fold(params.get("genre", "").strip())
    year = params.get("year", "").strip()
    kind = params.get("type", "").strip().lower()

    entries = [master_entry(m, base) for m in MASTERS.values()] + [release_entry(r, base) for r in RELEASES.values()]
    results = []
    for entry, text in entries:
        text = fold(text)
        if q and not all(w in text for w in q):
            continue
        if barcode and not any(digits(b) == digits(barcode) for b in entry["barcode"]):
            continue
        if artist and artist not in fold(entry["title"].split(" - ", 1)[0]):
            continue
        if genre and genre not in [fold(g) for g in entry["genre"] + entry["style"]]:
            continue
        if year and entry["year"] != year:
            continue
        if kind in ("release", "master") and entry["type"] != kind:
            continue
        results.append(entry)
    return {"pagination": {"page": 1, "pages": 1, "per_page": 50, "items": len(results), "urls": {}},
            "results": results}


def release_doc(r, base):
    return {
        "id": r["id"], "title": r["title"], "year": r["year"], "artists": artists_of(r),
        "artists_sort": artist_name(r), "genres": r["genres"], "styles": r["styles"], "labels": r["labels"],
        "formats": r["formats"], "country": r["country"], "released": str(r["year"]),
        "tracklist": tracklist(r), "images": images(base, r["id"]), "notes": r["notes"],
        "master_id": r["master_id"] or 0, "identifiers": [{"type": "Barcode", "value": b} for b in r["barcodes"]],
        "num_for_sale": r["market"]["num_for_sale"], "lowest_price": r["market"]["lowest_price"],
        "resource_url": f"{base}/releases/{r['id']}", "uri": f"/release/{r['id']}",
    }


def master_doc(m, base):
    main = RELEASES[m["main_release"]]
    return {
        "id": m["id"], "title": m["title"], "year": m["year"], "artists": artists_of(m),
        "genres": main["genres"], "styles": main["styles"], "tracklist": tracklist(main),
        "images": images(base, m["id"]), "main_release": main["id"],
        "main_release_url": f"{base}/releases/{main['id']}", "notes": m["notes"],
        "resource_url": f"{base}/masters/{m['id']}", "uri": f"/master/{m['id']}",
    }


def stats_doc(r):
    mk = r["market"]
    lowest = {"value": mk["lowest_price"], "currency": "EUR"} if mk["num_for_sale"] else None
    return {"num_for_sale": mk["num_for_sale"], "lowest_price": lowest, "blocked_from_sale": mk["blocked_from_sale"]}


def suggestions_doc(r):
    base_price = r["market"]["base_price"]
    return {name: {"currency": "EUR", "value": round(base_price * k, 2)} for name, k in CONDITIONS}


def png(entry_id):
    """A small solid-colour PNG whose colour is derived from the id, of the size cover_size gives."""
    h = zlib.crc32(str(entry_id).encode())
    rgb = bytes([64 + (h & 0xBF), 64 + ((h >> 8) & 0xBF), 64 + ((h >> 16) & 0xBF)])
    width, height = cover_size(entry_id)
    raw = (b"\x00" + rgb * width) * height

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    server_version = "DiscogsStub/1.0"

    def send_body(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, status, doc):
        body = json.dumps(doc, ensure_ascii=False).encode("utf-8")
        self.send_body(status, body, "application/json; charset=utf-8")

    def do_GET(self):
        url = urlsplit(self.path)
        params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        base = "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])
        path = url.path.rstrip("/")
        m = re.fullmatch(r"/(releases|masters|marketplace/stats|marketplace/price_suggestions)/(\d+)", path)
        if path == "/database/search":
            return self.send_json(200, search(params, base))
        if m:
            kind, entry_id = m.group(1), int(m.group(2))
            if kind == "masters":
                if entry_id not in MASTERS:
                    return self.send_json(404, {"message": "Master not found."})
                return self.send_json(200, master_doc(MASTERS[entry_id], base))
            if entry_id not in RELEASES:
                return self.send_json(404, {"message": "Release not found."})
            r = RELEASES[entry_id]
            if kind == "releases":
                return self.send_json(200, release_doc(r, base))
            if kind == "marketplace/stats":
                return self.send_json(200, stats_doc(r))
            return self.send_json(200, suggestions_doc(r))
        m = re.fullmatch(r"/images/(\d+)\.(png|jpe?g)", path)
        if m and (int(m.group(1)) in RELEASES or int(m.group(1)) in MASTERS):
            return self.send_body(200, png(int(m.group(1))), "image/png")
        self.send_json(404, {"message": "The requested resource was not found."})


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    host = sys.argv[2] if len(sys.argv) > 2 else "127.0.0.1"
    server = ThreadingHTTPServer((host, port), Handler)
    print(f"Discogs stand-in on http://{host}:{port}/ ({len(RELEASES)} releases, {len(MASTERS)} masters)",
          file=sys.stderr)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
