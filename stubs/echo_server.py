#!/usr/bin/env python3
"""Stands in for the echo server (TCP 25114) that NetUtil.testNetworkState and the util test
screen's delay test talk to: it sends back each line it reads."""
import socketserver, sys


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        for line in self.rfile:
            self.wfile.write(line)
            self.wfile.flush()


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    Server(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 25114), Handler).serve_forever()
