#!/usr/bin/env python3
"""Stand-in for the data store agent: the local helper process that keeps the insight scan index
(com.jalvelio.service.insight.index) and that the backup service starts when a scan
needs it (DataStoreAgentServiceImpl).

It listens on a free loopback port and writes its address to CONFIG/datastoreagentserver.json
({"address", "port", "protocol"}), where DataStoreIndexServerAddressPersistence reads it. An
indexing session (DataStoreAgentIndexServiceImpl) collects records on disk and, when committed,
becomes DATA/index/<account id>/<scan time in ms>/<index name>/: fields.json (the field layout the
session was started with), records.jsonl (one record a line) and, where volume records were
added, volumes.json and volumes.jsonl. An invalidated session leaves nothing behind.

Python 3 standard library only. Start:
    python3 agent.py --config DIR --data DIR [--logs DIR]
"""

import argparse
import json
import logging
import os
import shutil
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOG = logging.getLogger("datastore-agent")
ADDRESS_FILE = "datastoreagentserver.json"
# Range of query schema versions this index answers (DataStoreAgentMetaInfo's schema is 3).
SCHEMA_VERSIONS = {"min": 1, "max": 3}


class Index:
    def __init__(self, data_dir):
        self.root = os.path.join(data_dir, "index")
        self.pending = os.path.join(data_dir, "pending")
        self.sessions = {}
        self.lock = threading.Lock()
        os.makedirs(self.root, exist_ok=True)
        shutil.rmtree(self.pending, ignore_errors=True)  # sessions of an earlier run are gone
        os.makedirs(self.pending)

    def start(self, body):
        sid = str(uuid.uuid4())
        target = os.path.join(self.root, str(body["accountId"]), str(body["timestamp"]), body["scanId"])
        work = os.path.join(self.pending, sid)
        os.makedirs(work)
        write_json(os.path.join(work, "fields.json"), body.get("fields", []))
        with self.lock:
            self.sessions[sid] = {"target": target, "work": work, "lock": threading.Lock()}
        LOG.info("session %s started for %s", sid, target)
        return sid

    def session(self, sid):
        with self.lock:
            sess = self.sessions.get(sid)
        if sess is None:
            raise HttpError(404, "no session %s" % sid)
        return sess

    def append(self, sid, name, records):
        sess = self.session(sid)
        with sess["lock"], open(os.path.join(sess["work"], name), "a", encoding="utf-8") as out:
            for record in records:
                out.write(json.dumps(record, separators=(",", ":")) + "\n")

    def add_volumes(self, sid, body):
        write_json(os.path.join(self.session(sid)["work"], "volumes.json"), body.get("fields", []))
        self.append(sid, "volumes.jsonl", body.get("records", []))

    def end(self, sid, commit):
        sess = self.session(sid)
        with self.lock:
            self.sessions.pop(sid, None)
        if commit:
            open(os.path.join(sess["work"], "records.jsonl"), "a").close()
            shutil.rmtree(sess["target"], ignore_errors=True)
            os.makedirs(os.path.dirname(sess["target"]), exist_ok=True)
            os.replace(sess["work"], sess["target"])
            LOG.info("session %s committed to %s", sid, sess["target"])
        else:
            shutil.rmtree(sess["work"], ignore_errors=True)
            LOG.info("session %s invalidated", sid)


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def write_json(path, obj):
    with open(path, "w", encoding="utf-8") as out:
        json.dump(obj, out)


def make_handler(index):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def log_message(self, fmt, *args):
            LOG.debug(fmt, *args)

        def reply(self, status, obj=None):
            body = b"" if obj is None else json.dumps(obj).encode()
            self.send_response(status)
            self.send_header("Content-Length", str(len(body)))
            if body:
                self.send_header("Content-Type", "application/json")
            self.end_headers()
            self.wfile.write(body)

        def body(self):
            try:
                return json.loads(self.raw or b"null")
            except ValueError:
                raise HttpError(400, "body is not JSON")

        def route(self):
            parts = [p for p in self.path.split("?")[0].split("/") if p]
            m = self.command
            if parts == ["search", "versions"] and m == "GET":
                return self.reply(200, SCHEMA_VERSIONS)
            if parts == ["index", "sessions"] and m == "POST":
                return self.reply(201, {"id": index.start(self.body())})
            if len(parts) == 3 and parts[:2] == ["index", "sessions"] and m == "DELETE":
                index.end(parts[2], False)
                return self.reply(204)
            if len(parts) == 4 and parts[:2] == ["index", "sessions"] and m == "POST":
                sid, action = parts[2], parts[3]
                if action == "records":
                    index.append(sid, "records.jsonl", self.body())
                elif action == "volumes":
                    index.add_volumes(sid, self.body())
                elif action == "commit":
                    index.end(sid, True)
                else:
                    raise HttpError(404, "no such action")
                return self.reply(204)
            raise HttpError(404, "no such resource %s" % self.path)

        def handle_one(self):
            # Read whole, so a body no route needs never runs into the next request.
            self.raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                self.route()
            except HttpError as e:
                self.reply(e.status, {"message": str(e)})
            except (KeyError, TypeError) as e:
                self.reply(400, {"message": "bad request: %s" % e})

        do_GET = do_POST = do_DELETE = handle_one

    return Handler


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    ap.add_argument("--config", required=True, help="folder the address file is written to")
    ap.add_argument("--data", required=True, help="folder of the index")
    ap.add_argument("--logs", help="folder of the agent's log (default: standard error)")
    args = ap.parse_args()
    logging.basicConfig(level=logging.INFO, format="%(asctime)s %(levelname)s %(message)s",
                        filename=os.path.join(args.logs, "datastoreagent.log") if args.logs else None)
    index = Index(args.data)
    try:
        server = ThreadingHTTPServer(("127.0.0.1", 0), make_handler(index))
    except OSError as e:
        # The service hands this line to its start-up logger.
        print("cannot bind the data store agent's address: %s" % e, flush=True)
        return 2
    host, port = server.server_address
    tmp = os.path.join(args.config, ADDRESS_FILE + ".tmp")
    write_json(tmp, {"address": host, "port": port, "protocol": "http"})
    os.replace(tmp, os.path.join(args.config, ADDRESS_FILE))
    LOG.info("data store agent on http://%s:%d, index %s", host, port, index.root)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    return 0


if __name__ == "__main__":
    sys.exit(main())
