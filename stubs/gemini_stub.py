# Stand-in for Google Gemini's generateContent (generativelanguage.googleapis.com) used by
# Solvavex Collection's cover recognition: not an AI and not the real service. It reads the
# JPEG comment (COM segment) of the posted cover photo; "Artist - Album" there becomes the answer
# {"artist": ..., "album": ...}. A photo without comment (the app re-encodes the pictures it
# sends, which drops it) is matched by its size against the covers of the Discogs stand-in
# (stubs/discogs_stub.py cover_size). Anything else gives a blank (not recognised) answer.
# Run: python3 stubs/gemini_stub.py [port] [host]   (defaults: 8090, 127.0.0.1)
import base64
import binascii
import json
import os
import re
import struct
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def jpeg_comment(data):
    """Text of the first COM (0xFFFE) segment, or None. Raises ValueError if not a JPEG."""
    if data[:2] != b"\xff\xd8":
        raise ValueError("inline_data is not a JPEG image.")
    pos = 2
    while pos + 2 <= len(data):
        if data[pos] != 0xFF:
            return None  # broken segment structure
        marker = data[pos + 1]
        if marker == 0xFF:  # fill byte
            pos += 1
            continue
        if marker == 0x01 or 0xD0 <= marker <= 0xD7:  # segments without length
            pos += 2
            continue
        if marker in (0xD9, 0xDA) or pos + 4 > len(data):  # end of image / start of scan data
            return None
        (length,) = struct.unpack(">H", data[pos + 2:pos + 4])
        if marker == 0xFE:
            return data[pos + 4:pos + 2 + length].decode("utf-8", errors="replace").strip("\x00 \r\n\t")
        pos += 2 + length
    return None


def jpeg_size(data):
    """(width, height) from the JPEG's frame header, or None."""
    pos = 2
    while pos + 9 <= len(data) and data[pos] == 0xFF:
        marker = data[pos + 1]
        (length,) = struct.unpack(">H", data[pos + 2:pos + 4])
        if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
            height, width = struct.unpack(">HH", data[pos + 5:pos + 9])
            return width, height
        pos += 2 + length
    return None


def cover_title(size):
    """ "Artist - Title" of the Discogs stand-in's record whose cover has this size, or None."""
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json"), encoding="utf-8") as f:
        catalogue = json.load(f)
    artists = {a["id"]: a["name"] for a in catalogue["artists"]}
    for entry in catalogue["masters"] + catalogue["releases"]:
        if size == (64 + entry["id"] % 1000, 64 + entry["id"] // 1000):
            return ", ".join(artists[i] for i in entry["artist_ids"]) + " - " + entry["title"]
    return None


def first_inline_data(body):
    for content in body.get("contents") or []:
        for part in content.get("parts") or []:
            inline = part.get("inline_data") or part.get("inlineData")
            if inline:
                return inline
    return None


def answer_text(comment):
    artist, sep, album = (comment or "").partition(" - ")
    if not sep or not artist.strip() or not album.strip():
        artist, album = "", ""
    return json.dumps({"artist": artist.strip(), "album": album.strip()}, ensure_ascii=False)


class Handler(BaseHTTPRequestHandler):
    server_version = "GeminiStub/1.0"

    def send_json(self, status, doc):
        body = json.dumps(doc, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_error_json(self, status, message, state="INVALID_ARGUMENT"):
        self.send_json(status, {"error": {"code": status, "message": message, "status": state}})

    def do_GET(self):
        self.send_error_json(404, "Only POST /v1beta/models/{model}:generateContent is served here.", "NOT_FOUND")

    def do_POST(self):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length)
        m = re.fullmatch(r"/v1(?:beta)?/models/([^/:]+):generateContent", url.path)
        if not m:
            return self.send_error_json(404, f"Unknown path {url.path}.", "NOT_FOUND")
        key = parse_qs(url.query).get("key", [""])[0] or self.headers.get("x-goog-api-key", "")
        if not key.strip():
            return self.send_json(400, {"error": {"code": 400, "message": "API key not valid"}})
        try:
            body = json.loads(raw.decode("utf-8"))
        except (UnicodeDecodeError, json.JSONDecodeError):
            return self.send_error_json(400, "Invalid JSON payload received.")
        inline = first_inline_data(body) if isinstance(body, dict) else None
        if not inline or not inline.get("data"):
            return self.send_error_json(400, "No inline_data image part in the request.")
        try:
            image = base64.b64decode(inline["data"])
        except binascii.Error:
            return self.send_error_json(400, "Invalid base64 in inline_data.")
        try:
            comment = jpeg_comment(image)
        except ValueError as e:
            return self.send_error_json(400, str(e))
        text = answer_text(comment or cover_title(jpeg_size(image)))
        self.send_json(200, {
            "candidates": [{"content": {"role": "model", "parts": [{"text": text}]},
                            "finishReason": "STOP", "index": 0}],
            "modelVersion": m.group(1),
        })


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    host = sys.argv[2] if len(sys.argv) > 2 else "127.0.0.1"
    server = ThreadingHTTPServer((host, port), Handler)
    print(f"Gemini stand-in on http://{host}:{port}/v1beta/models/<model>:generateContent", file=sys.stderr)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
