#!/usr/bin/env python3
"""Stand-in for the market server's push/save_token.php, which cannot be had here.

Takes the JSON POST that MyFirebaseMessagingService sends, keeps each device's registration
(mb_id, token, platform, device_name) in memory, prints it and answers 200; a body that is not
such JSON gets 400, any other path 404. Usage: python3 stubs/save_token_server.py [port]
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

FIELDS = ("mb_id", "token", "platform", "device_name")
registrations = {}


class SaveToken(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/push/save_token.php":
            return self.answer(404, {"error": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            registration = {field: body[field] for field in FIELDS}
            if not all(isinstance(value, str) and value for value in registration.values()):
                raise ValueError("empty field")
        except (ValueError, KeyError, TypeError) as e:
            return self.answer(400, {"error": "bad registration: %s" % e})
        registrations[registration["mb_id"]] = registration
        print("registered:", json.dumps(registration, ensure_ascii=False), flush=True)
        self.answer(200, {"result": "ok"})

    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("save_token stub on http://127.0.0.1:%d/push/save_token.php" % port, flush=True)
    HTTPServer(("127.0.0.1", port), SaveToken).serve_forever()
