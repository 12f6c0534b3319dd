#!/usr/bin/env python3
"""Stand-in for the live chat's HTTPS endpoints, on 127.0.0.1:443 (see README).

  python3 http_standin.py DATA_DIR CERT KEY

CERT and KEY are the stand-in's certificate (for livechat.example and support-chat.example) and key.

Answers from the files in DATA_DIR, which a test or a user writes:
  dialogs/<operator>/opened/*.xml, dialogs/<operator>/new/*.xml
      one <message from=".."><thread/><subject/><data xmlns="cleversite:data:client"/></message>
      each: POST /system/send_data.php (from=<operator>) answers them inside
      <data xmlns="cleversite:data:dialogs:opened"> and <data xmlns="cleversite:data:dialogs:new">
  history/<contact>.xml
      <message id to from><thread/><body/><x stamp="yyyyMMdd'T'HH:mm:ss"/></message> elements:
      POST /system/history_send.php (contact_id, dialog_id or begin and end) answers those of the
      dialog_id's thread, else those stamped between begin and end
  GET /chat/bitrix_sender_senderdefenderser.php (mail a dialog's history) is answered OK.
Every request is appended to DATA_DIR/requests.log as a JSON line {"path": .., "params": {..}}.
"""
import json
import os
import ssl
import sys
import xml.etree.ElementTree as ET
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

DATA = sys.argv[1]


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read().strip()


def folder(*parts):
    path = os.path.join(DATA, *parts)
    if not os.path.isdir(path):
        return ""
    return "".join(read(os.path.join(path, name)) for name in sorted(os.listdir(path)))


def dialogs(params):
    operator = params.get("from", "")
    return ('<dialogs><data xmlns="cleversite:data:dialogs:opened">' + folder("dialogs", operator, "opened")
            + '</data><data xmlns="cleversite:data:dialogs:new">' + folder("dialogs", operator, "new")
            + "</data></dialogs>")


def moment(text, pattern):
    value = datetime.strptime(text, pattern)
    if value.tzinfo is None:
        value = value.replace(tzinfo=timezone.utc)
    return value


def history(params):
    path = os.path.join(DATA, "history", params.get("contact_id", "") + ".xml")
    found = []
    if os.path.isfile(path):
        for message in ET.fromstring("<history>" + read(path) + "</history>"):
            if "dialog_id" in params:
                wanted = message.findtext("thread") == params["dialog_id"]
            else:
                stamp = moment(message.find("x").get("stamp"), "%Y%m%dT%H:%M:%S")
                wanted = (moment(params["begin"], "%Y-%m-%dT%H:%M:%S%z") <= stamp
                          <= moment(params["end"], "%Y-%m-%dT%H:%M:%S%z"))
            if wanted:
                found.append(ET.tostring(message, encoding="unicode"))
    return "<history>" + "".join(found) + "</history>"


ROUTES = {"/system/send_data.php": dialogs, "/system/history_send.php": history,
          "/chat/bitrix_sender_senderdefenderser.php": lambda params: "OK"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # answers the client's "Expect: 100-continue" at once

    def answer(self, params):
        path = urlsplit(self.path).path
        with open(os.path.join(DATA, "requests.log"), "a", encoding="utf-8") as log:
            log.write(json.dumps({"path": path, "params": params}, ensure_ascii=False) + "\n")
        route = ROUTES.get(path)
        body = (route(params) if route else "not found").encode("utf-8")
        self.send_response(200 if route else 404)
        self.send_header("Content-Type", "text/xml; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer(dict(parse_qsl(urlsplit(self.path).query)))

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        self.answer(dict(parse_qsl(self.rfile.read(length).decode("utf-8"))))


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[2], sys.argv[3])
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
