#!/usr/bin/env python3
"""Stands in for the log server that L and DralatoLogger send to: UDP 12581 (each datagram is a
12-byte header, whose last 4 bytes give the payload length, then the payload) and TCP 12582 (the
plain-text copy). It prints each message."""
import socketserver, struct, sys, threading


class Udp(socketserver.BaseRequestHandler):
    def handle(self):
        data = self.request[0]
        (length,) = struct.unpack(">I", data[8:12]) if len(data) >= 12 else (0,)
        print("udp %s len=%d: %s" % (self.client_address[0], length,
              data[12:12 + length].decode("utf-8", "replace")), flush=True)


class Tcp(socketserver.BaseRequestHandler):
    def handle(self):
        while True:
            data = self.request.recv(65536)
            if not data:
                break
            print("tcp %s: %s" % (self.client_address[0], data.decode("utf-8", "replace")), flush=True)


class TcpServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    udp_port, tcp_port = (int(p) for p in (sys.argv[1:3] if len(sys.argv) > 2 else (12581, 12582)))
    threading.Thread(target=TcpServer(("127.0.0.1", tcp_port), Tcp).serve_forever, daemon=True).start()
    socketserver.UDPServer(("127.0.0.1", udp_port), Udp).serve_forever()
