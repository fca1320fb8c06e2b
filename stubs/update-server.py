#!/usr/bin/env python3
"""Stand-in for the maker's update site: answers the version given on the command line to every
request, as a proxy would relay it. Usage: update-server.py PORT VERSION"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT, VERSION = int(sys.argv[1]), sys.argv[2]


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.rfile.read(length)
        body = (VERSION + "\n").encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = answer


HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
