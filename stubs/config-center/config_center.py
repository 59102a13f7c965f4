#!/usr/bin/env python3
"""Stand-in for the ECP config center, the server FwRemoteConfig and EncodedPropertyHelper's `paas:`
locations ask; the real one is not part of this project. It serves the config held in a JSON data file:

- POST (or GET) with `pa` and `id` (form fields or query): the map stored for `id` under the section the
  request names, as JSON; 404 for an id it does not hold.
      resource.fetchResourceConfig -> "resource", resource.fetchEnvironmentConfig -> "environment",
      pool.fetchPoolConfig -> "pool", node.fetchNodeConfig -> "node", service.fetchServiceConfig -> "service"
- GET /properties?id=X: {"items": [{"k": ..., "v": ...}, ...]} from the "properties" section.

Usage: config_center.py --port PORT --data FILE  (listens on 127.0.0.1)
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SECTIONS = {
    "resource.fetchResourceConfig": "resource",
    "resource.fetchEnvironmentConfig": "environment",
    "pool.fetchPoolConfig": "pool",
    "node.fetchNodeConfig": "node",
    "service.fetchServiceConfig": "service",
}


class Handler(BaseHTTPRequestHandler):
    data = {}

    def answer(self, body=None):
        url = urlparse(self.path)
        params = {k: v[0] for k, v in parse_qs(url.query).items()}
        if body:
            params.update({k: v[0] for k, v in parse_qs(body).items()})
        ident = params.get("id")
        if "pa" in params:
            found = self.data.get(SECTIONS.get(params["pa"]), {}).get(ident)
        elif url.path == "/properties" and ident in self.data.get("properties", {}):
            found = {"items": [{"k": k, "v": v} for k, v in self.data["properties"][ident].items()]}
        else:
            found = None
        payload = json.dumps(found).encode("utf-8")
        self.send_response(200 if found is not None else 404)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        self.answer()

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.answer(self.rfile.read(length).decode("utf-8"))

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--data", required=True)
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.data = json.load(f)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
