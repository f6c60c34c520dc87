#!/usr/bin/env python3
"""Stands in for the config server (AppConfig.init over a socket).

TCP 25112 serves TalkCat's settings, TCP 25113 the util test screen's. A client may first send a
suffix such as "_tester" (AppConfig sends it raw, with no terminator, so it is read for up to half
a second). The reply is the Java properties file stubs/config/<port><suffix>.properties, else
stubs/config/<port>.properties; then the connection closes. A file of the same name in
stubs/data/config/ (a test may put one there) is served in its place.
"""
import os, re, socket, socketserver, sys

HERE = os.path.dirname(os.path.abspath(__file__))
CONFIGS = [os.path.join(HERE, "data", "config"), os.path.join(HERE, "config")]


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        port = self.server.server_address[1]
        self.request.settimeout(0.5)
        suffix = b""
        try:
            while len(suffix) < 64:
                data = self.request.recv(64)
                if not data:
                    break
                suffix += data
        except socket.timeout:
            pass
        suffix = suffix.decode("latin-1").strip()
        names = ["%d%s.properties" % (port, suffix), "%d.properties" % port]
        if not re.fullmatch(r"\w*", suffix):
            names = names[1:]
        for path in (os.path.join(d, n) for n in names for d in CONFIGS):
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    self.request.sendall(f.read())
                print("port %d suffix %r: sent %s" % (port, suffix, path), flush=True)
                return
        print("port %d suffix %r: no file" % (port, suffix), flush=True)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    import threading
    servers = [Server(("127.0.0.1", int(p)), Handler) for p in (sys.argv[1:] or ["25112", "25113"])]
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    servers[0].serve_forever()
