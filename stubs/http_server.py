#!/usr/bin/env python3
"""Stands in for the web server at service.example and v.chatservice.example (127.0.0.1:80):

- the account platform: POST or GET of a path ending in getAccountViaMobile/<x>, existMobile/<x>,
  existAccount/<x> or getAccount/<x> answers {"CODE":..,"ISEXIST":..,"USERNAME":..}. <x> is known
  when stubs/mobiles.properties maps it to an account name, or when Prosody holds an account of
  that name (stubs/data/prosody/localhost/accounts/<name>.dat); unknown: ISEXIST false, no USERNAME.
  existAccount/<x> asks for an account named <x> only, so the mapping plays no part in it.
- FileUpload: a multipart POST to /FileUpload with the parts "voice" (the file) and "message"
  (key=value lines) stores the file in stubs/data/files/ and answers key=value lines: file, size,
  url (its download URL) and sms_content (the text for the SMS announcing it).
- GET of stored files (/files/<name>), of config files (/config/<name>, from stubs/config/) and of
  anything else under stubs/www/ (the update package).
"""
import http.server, json, os, re, sys, time, urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
LOOKUP = re.compile(r"/(getAccountViaMobile|existMobile|existAccount|getAccount)/([^/]+)$")


def prosody_name(s):
    # Prosody's file names encode every character but letters and digits as %xx.
    return "".join(c if c.isalnum() and c.isascii() else "%%%02x" % b
                   for c in s for b in c.encode())


def account_for(x):
    with open(os.path.join(HERE, "mobiles.properties"), encoding="utf-8") as f:
        for line in f:
            key, sep, val = line.strip().partition("=")
            if sep and not key.startswith("#") and key.strip() == x:
                return val.strip()
    return prosody_account(x)


def prosody_account(x):
    if os.path.isfile(os.path.join(DATA, "prosody", "localhost", "accounts", prosody_name(x) + ".dat")):
        return x
    return None


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body, ctype="text/plain; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def lookup(self):
        m = LOOKUP.search(urllib.parse.urlsplit(self.path).path)
        if not m:
            return False
        x = urllib.parse.unquote(m.group(2))
        name = prosody_account(x) if m.group(1) == "existAccount" else account_for(x)
        answer = {"CODE": "0", "ISEXIST": True, "USERNAME": name} if name else {"CODE": "1", "ISEXIST": False}
        self.reply(200, json.dumps(answer).encode(), "application/json")
        return True

    def do_GET(self):
        if self.lookup():
            return
        path = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
        for prefix, root in (("/files/", os.path.join(DATA, "files")), ("/config/", os.path.join(HERE, "config")),
                             ("/", os.path.join(HERE, "www"))):
            if path.startswith(prefix):
                name = path[len(prefix):]
                file = os.path.join(root, name)
                if "/" not in name and os.path.isfile(file):
                    with open(file, "rb") as f:
                        return self.reply(200, f.read(), "application/octet-stream")
                break
        self.reply(404, b"not found\n")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.lookup():
            return
        if not self.path.endswith("/FileUpload"):
            return self.reply(404, b"not found\n")
        boundary = re.search(r'boundary="?([^";]+)', self.headers.get("Content-Type", ""))
        parts = {}
        for part in body.split(b"--" + boundary.group(1).encode())[1:-1] if boundary else []:
            head, _, content = part[2:].partition(b"\r\n\r\n")
            head = head.decode("utf-8", "replace")
            name = re.search(r'\bname="([^"]*)"', head)
            filename = re.search(r'filename="([^"]*)"', head)
            parts[name.group(1) if name else ""] = (filename.group(1) if filename else None, content[:-2])
        if "voice" not in parts:
            return self.reply(400, b"error=no voice part\n")
        fields = dict(l.partition("=")[::2] for l in parts.get("message", (None, b""))[1].decode("utf-8").splitlines() if "=" in l)
        stored = "%d_%s" % (time.time_ns(), re.sub(r"[^\w.-]", "_", parts["voice"][0] or "voice"))
        os.makedirs(os.path.join(DATA, "files"), exist_ok=True)
        with open(os.path.join(DATA, "files", stored), "wb") as f:
            f.write(parts["voice"][1])
        url = "http://service.example/files/" + stored
        sender = fields.get("jid", "").partition("@")[0]
        answer = ["file=" + stored, "size=%d" % len(parts["voice"][1]), "url=" + url,
                  "sms_content=%s给你发来一条语音消息，点击收听：%s" % (sender, url)]
        print("upload %s %r" % (stored, fields), flush=True)
        self.reply(200, ("\r\n".join(answer) + "\r\n").encode())


if __name__ == "__main__":
    server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 80), Handler)
    server.serve_forever()
