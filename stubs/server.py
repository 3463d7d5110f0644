#!/usr/bin/env python3
"""Stand-in for the app's server (update server, front-end domain and account API), for runs on this machine.

A plain stand-in, not a rebuild of the real server: it listens on 127.0.0.1:80 (the app keeps scheme and host
only of the addresses it resolves) and answers what the app asks, from the request and its own arguments:
  /gov/api/download?...update_method=2  code 200 and the update info (version from the arguments, the zip's path)
  /gov/api/download?...update_method=1  code 0, the hot-update version and the zip's URL
  /                                     200: the alive check
  /h5.zip                               the bundled page's folder (src/main/assets/h5_dafacp), zipped
  /app-api/v/vCode                      a captcha image that sets a cookie
  /app-api/v/user/login, /user/reg      POSTed JSON: 200 with a token when username and password are there and the
                                        request carries the captcha's cookie, else 4xx with {"message": ...}
"""
import argparse, io, json, os, secrets, struct, zlib, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HOST = "http://127.0.0.1"
PAGE_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "h5_dafacp")
captcha_cookies = set()


def page_zip():
    data = io.BytesIO()
    with zipfile.ZipFile(data, "w") as z:
        for root, _, files in os.walk(PAGE_DIR):
            for name in files:
                path = os.path.join(root, name)
                z.write(path, os.path.join("h5_dafacp", os.path.relpath(path, PAGE_DIR)))
    return data.getvalue()


def png(width, height, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, content_type="application/json", headers=()):
        data = json.dumps(body, ensure_ascii=False).encode() if content_type == "application/json" else body
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/gov/api/download":
            if parse_qs(url.query).get("update_method") == ["1"]:
                self.answer(200, {"code": 0, "data": {"version": str(args.version_num), "url": HOST + "/h5.zip"}})
            else:
                self.answer(200, {"code": 200, "data": {
                    "version_num": args.version_num, "version": args.version, "content": args.content,
                    "is_force": args.force, "download": "/h5.zip", "download_url": HOST + "/app.apk",
                    "backup_api": [], "h5_api": [HOST], "chatUrl": HOST + "/chat", "chatImgUrl": HOST + "/chat-img"}})
        elif url.path == "/":
            self.answer(200, b"ok", "text/plain")
        elif url.path == "/h5.zip":
            self.answer(200, page_zip(), "application/zip")
        elif url.path == "/app-api/v/vCode":
            cookie = "vcode=" + secrets.token_hex(8)
            captcha_cookies.add(cookie)
            self.answer(200, png(80, 30, (0x37, 0x85, 0xFB)), "image/png", [("Set-Cookie", cookie + "; Path=/")])
        else:
            self.answer(404, {"message": "not found"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        try:
            fields = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            fields = {}
        if self.path not in ("/app-api/v/user/login", "/app-api/v/user/reg"):
            return self.answer(404, {"message": "not found"})
        cookies = {c.strip() for c in self.headers.get("Cookie", "").split(";")}
        if not cookies & captcha_cookies:
            return self.answer(403, {"message": "验证码已失效"})
        missing = [name for name in ("username", "password") if not fields.get(name)]
        if missing:
            return self.answer(400, {"message": "缺少 " + ", ".join(missing)})
        token, token_chat = secrets.token_hex(16), secrets.token_hex(16)
        if self.path.endswith("/reg"):
            self.answer(200, {"token": token, "tokenChat": token_chat},
                        headers=[("Set-Cookie", "token=" + token + "; Path=/"), ("tokenChat", token_chat)])
        else:
            self.answer(200, {"token": token, "username": fields["username"]})

    def log_message(self, *_):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--version-num", type=int, default=5139, help="version_num offered (the app has 5139)")
    parser.add_argument("--version", default="5.0.11", help="version name shown in the update dialog")
    parser.add_argument("--content", default="更新内容", help="update notes shown in the update dialog")
    parser.add_argument("--force", type=int, default=0, help="1 forces the update")
    args = parser.parse_args()
    ThreadingHTTPServer(("127.0.0.1", 80), Handler).serve_forever()
