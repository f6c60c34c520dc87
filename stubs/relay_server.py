#!/usr/bin/env python3
"""Stands in for the file relay server (TCP 9654) that DralaToFileTransfer.startSocket fetches
waiting voice files from.

The client sends its user id and the friend id (Java writeUTF: 2-byte length, modified UTF-8).
The files waiting for that pair are the files in stubs/data/relay/<user id>/<friend id>/ (drop
them there; the ids as the client sends them, e.g. 13800000000@localhost and 13900000000), sent in
name order. Per file: its name (writeUTF format), its size (8-byte big-endian long) and its bytes;
then the client's ack byte 9 is awaited and the file is deleted. After the last file comes byte 11,
before each further file byte 10. With no file waiting, the connection just closes.
"""
import os, socketserver, struct, sys

RELAY = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "relay")


def read_utf(f):
    (n,) = struct.unpack(">H", f.read(2))
    return f.read(n).decode("utf-8")


def utf(s):
    data = s.encode("utf-8")
    return struct.pack(">H", len(data)) + data


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        try:
            user, friend = read_utf(self.rfile), read_utf(self.rfile)
        except (struct.error, UnicodeDecodeError):
            return  # closed before sending both ids (stubs/start's port check does so)
        if "/" in user + friend or user in ("", ".", "..") or friend in ("", ".", ".."):
            return
        folder = os.path.join(RELAY, user, friend)
        files = sorted(f for f in os.listdir(folder) if os.path.isfile(os.path.join(folder, f))) if os.path.isdir(folder) else []
        print("%s from %s: %d waiting" % (user, friend, len(files)), flush=True)
        for i, name in enumerate(files):
            with open(os.path.join(folder, name), "rb") as f:
                data = f.read()
            self.wfile.write(utf(name) + struct.pack(">q", len(data)) + data)
            self.wfile.flush()
            ack = self.rfile.read(1)
            if ack != b"\x09":
                print("no ack for %s: %r" % (name, ack), flush=True)
                return
            os.remove(os.path.join(folder, name))
            self.wfile.write(b"\x0b" if i == len(files) - 1 else b"\x0a")
            self.wfile.flush()


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    Server(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 9654), Handler).serve_forever()
