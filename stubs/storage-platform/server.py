#!/usr/bin/env python3
"""Stand-in for the remote storage platform (account server + storage server) that the cloud
client in com.jalvelio.cloud talks to over https://<host>/api.

One HTTPS endpoint on loopback answers both roles: accounts (create, find, fetch, delete, password
and key changes), the backups/archives collections, transport keys, backup/restore/archive
sessions, layout/index uploads and downloads, the full-duplex payload PATCH with its 1-byte coded
reply stream (Jetty mode), the payload status, missing-item streams and the restore payload GET.
Everything is kept on disk under the data folder given on the command line.

Errors are sent as the JSON ErrorList the client parses ({"Errors":[{"Code":n,"Message":s}]}).
No feature licence is ever granted: the account's "Features" list is always empty, and licences
the client names in its User-Agent are logged as refused.

The platform issues each backup's transport key, and the client puts the backup key in the
layout's key table under it: at the close of a backup session the stand-in reads the uploaded
index and payload with it, keeps every item by its thumbprint (a patch laid over the item it
patches), and serves a restore every item the backup's index names, whichever backup uploaded it.

Python 3 with the cryptography package (Debian python3-cryptography) and liblz4 through ctypes.
Start:  python3 server.py --data DIR [--port 8443]
"""

import argparse
import asyncio
import base64
import ctypes
import ctypes.util
import email.utils
import hashlib
import io
import json
import logging
import os
import re
import secrets
import shutil
import struct
import ssl
import subprocess
import sys
import time
import uuid
import zlib
from datetime import datetime, timezone
from urllib.parse import urlsplit, parse_qs, unquote

try:
    from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes
    from cryptography.hazmat.primitives.ciphers.aead import AESGCM
except ImportError:
    # Debian's python3-cryptography serves the system interpreter: run there when this one lacks it.
    if os.path.exists("/usr/bin/python3") and os.path.realpath(sys.executable) != os.path.realpath("/usr/bin/python3"):
        os.execv("/usr/bin/python3", ["/usr/bin/python3"] + sys.argv)
    raise

LOG = logging.getLogger("storage-platform")
HERE = os.path.dirname(os.path.abspath(__file__))

# Platform error codes, as the client's ErrorManager / StoragePlatformError map them.
ACCOUNT_EXISTS = 1
ACCOUNT_NOT_FOUND = 4
WRONG_PASSWORD = 5
GROUP_NOT_FOUND = 9
INCORRECT_GROUP_KEY = 10
INCORRECT_ACCOUNT_KEY = 13
INVALID_PARAMETER = 38

# Reply codes of the payload PATCH stream (cloud.backuppayload.jetty.BackupPayloadResponseCode).
RESP_POSITION = 0
RESP_IMPORTED = 1
RESP_ERROR = 2

# Control bytes of a RangeList stream (common.RangeList.fromStream).
RANGE_RANGE = 0
RANGE_EOF = 3
MAX_ITEM_ID = 0x7FFFFFFF

ACK_EVERY_BYTES = 1024 * 1024          # acknowledge at least once per MiB received
ACK_EVERY_SECONDS = 0.5                # ... or twice a second while data flows
DATE_RE = re.compile(r"^\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}Z$")
UUID_RE = re.compile(r"^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
COLLECTIONS = {"backups": "backup", "archives": "archive"}


class HttpError(Exception):
    """A reply other than success; with a platform code it carries an ErrorList body."""

    def __init__(self, status, code=None, message=""):
        super().__init__(message)
        self.status = status
        self.code = code
        self.message = message


def error_list(code, message):
    return json.dumps({"Errors": [{"Code": code, "Message": message}]}).encode()


def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def write_json(path, obj):
    tmp = path + ".tmp"
    with open(tmp, "w") as f:
        json.dump(obj, f, indent=1, sort_keys=True)
    os.replace(tmp, path)


def read_json(path, default=None):
    try:
        with open(path) as f:
            return json.load(f)
    except FileNotFoundError:
        return default


# --------------------------------------------------------------------------------------------
# Storage: accounts, groups, sessions and the entities (backups/archives) on disk.
# --------------------------------------------------------------------------------------------
class Store:
    """data/
         groups.json                         {name: key}
         accounts/<guid>/account.json        account record
         accounts/<guid>/backups/<date>/     transportKey, layout, <indexId>.index,
                                             <mountId>.payload, <mountId>.items, entity.json
         accounts/<guid>/items/<name>        kept item data, named by its thumbprint
         accounts/<guid>/archives/<date>/    same layout for archives
         accounts/<guid>/analysis/<type>s/<date>.json
         sessions/<id>.json                  open and closed sessions
    """

    def __init__(self, root):
        self.root = os.path.abspath(root)
        os.makedirs(os.path.join(self.root, "accounts"), exist_ok=True)
        os.makedirs(os.path.join(self.root, "sessions"), exist_ok=True)

    # groups -----------------------------------------------------------------------------
    def groups(self):
        return read_json(os.path.join(self.root, "groups.json"), {})

    def add_group(self, name, key):
        groups = self.groups()
        groups[name] = key
        write_json(os.path.join(self.root, "groups.json"), groups)

    # accounts ---------------------------------------------------------------------------
    def account_dir(self, guid):
        return os.path.join(self.root, "accounts", guid)

    def account(self, guid):
        if not UUID_RE.match(guid or ""):
            return None
        return read_json(os.path.join(self.account_dir(guid), "account.json"))

    def save_account(self, acc):
        os.makedirs(self.account_dir(acc["AccountGuid"]), exist_ok=True)
        write_json(os.path.join(self.account_dir(acc["AccountGuid"]), "account.json"), acc)

    def accounts(self):
        base = os.path.join(self.root, "accounts")
        for guid in sorted(os.listdir(base)):
            acc = self.account(guid)
            if acc:
                yield acc

    def find_account(self, group, name):
        for acc in self.accounts():
            if acc["GroupName"] == group and acc["AccountName"].lower() == name.lower():
                return acc
        return None

    def delete_account(self, guid):
        shutil.rmtree(self.account_dir(guid))

    # entities ---------------------------------------------------------------------------
    def entity_dir(self, guid, coll, date):
        return os.path.join(self.account_dir(guid), coll, date)

    def entity(self, guid, coll, date):
        return read_json(os.path.join(self.entity_dir(guid, coll, date), "entity.json"))

    def save_entity(self, guid, coll, date, ent):
        d = self.entity_dir(guid, coll, date)
        os.makedirs(d, exist_ok=True)
        write_json(os.path.join(d, "entity.json"), ent)

    def entities(self, guid, coll):
        base = os.path.join(self.account_dir(guid), coll)
        if not os.path.isdir(base):
            return []
        out = []
        for date in sorted(os.listdir(base)):
            ent = self.entity(guid, coll, date)
            if ent:
                out.append((date, ent))
        return out

    # sessions ---------------------------------------------------------------------------
    def session(self, sid):
        if not re.match(r"^[0-9a-f]{32}$", sid or ""):
            return None
        return read_json(os.path.join(self.root, "sessions", sid + ".json"))

    def save_session(self, sess):
        write_json(os.path.join(self.root, "sessions", sess["SessionId"] + ".json"), sess)


# --------------------------------------------------------------------------------------------
# Minimal HTTP/1.1 on asyncio streams (keep-alive, chunked bodies, 100-continue, streamed replies)
# --------------------------------------------------------------------------------------------
class Request:
    def __init__(self, method, target, headers, reader, writer):
        self.method = method
        self.target = target
        parts = urlsplit(target)
        self.path = unquote(parts.path)
        self.query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        self.headers = headers
        self.reader = reader
        self.writer = writer
        self.body_started = False
        self.body_done = False
        self._chunk_left = 0
        self._length_left = None
        te = headers.get("transfer-encoding", "").lower()
        if "chunked" in te:
            self.chunked = True
        else:
            self.chunked = False
            self._length_left = int(headers.get("content-length", "0") or 0)
            if self._length_left == 0:
                self.body_done = True

    def header(self, name, default=None):
        return self.headers.get(name.lower(), default)

    async def _continue(self):
        if not self.body_started:
            self.body_started = True
            if self.header("expect", "").lower() == "100-continue" and not self.body_done:
                self.writer.write(b"HTTP/1.1 100 Continue\r\n\r\n")
                await self.writer.drain()

    async def read_some(self, limit=256 * 1024):
        """Next piece of the request body, b'' once it has ended."""
        await self._continue()
        if self.body_done:
            return b""
        if not self.chunked:
            data = await self.reader.read(min(limit, self._length_left))
            if not data:
                raise ConnectionError("request body cut short")
            self._length_left -= len(data)
            if self._length_left == 0:
                self.body_done = True
            return data
        if self._chunk_left == 0:
            line = await self.reader.readline()
            if not line:
                raise ConnectionError("chunked body cut short")
            size = int(line.split(b";")[0].strip() or b"0", 16)
            if size == 0:
                while True:   # trailers up to the empty line
                    t = await self.reader.readline()
                    if t in (b"\r\n", b"\n", b""):
                        break
                self.body_done = True
                return b""
            self._chunk_left = size
        data = await self.reader.read(min(limit, self._chunk_left))
        if not data:
            raise ConnectionError("chunk cut short")
        self._chunk_left -= len(data)
        if self._chunk_left == 0:
            await self.reader.readexactly(2)   # CRLF after the chunk
        return data

    async def read_body(self, max_size=64 * 1024 * 1024):
        parts, size = [], 0
        while True:
            data = await self.read_some()
            if not data:
                return b"".join(parts)
            size += len(data)
            if size > max_size:
                raise HttpError(413, INVALID_PARAMETER, "body too large")
            parts.append(data)

    async def drain_body(self):
        while await self.read_some():
            pass


REASONS = {200: "OK", 201: "Created", 204: "No Content", 304: "Not Modified", 400: "Bad Request",
           401: "Unauthorized", 403: "Forbidden", 404: "Not Found", 405: "Method Not Allowed",
           409: "Conflict", 413: "Payload Too Large", 500: "Internal Server Error"}


# --------------------------------------------------------------------------------------------
# Backup contents, read with the backup key: layout key table, data packs (index) and payloads
# --------------------------------------------------------------------------------------------
PAYLOAD_MAGIC = bytes.fromhex("413550440D0A1A0A")    # A5PD, version 8
CHUNK_SIZE = 64 * 1024
LZ4 = ctypes.CDLL(ctypes.util.find_library("lz4") or "liblz4.so.1")


class Input:
    """Big-endian fields read from a binary file."""

    def __init__(self, f):
        self.f = f

    def take(self, n):
        data = self.f.read(n)
        if len(data) != n:
            raise ValueError("data cut short")
        return data

    def int(self, fmt):
        return struct.unpack(fmt, self.take(struct.calcsize(fmt)))[0]

    def string(self):
        return self.take(self.int(">h")).decode("utf-8")

    def skip_extra(self):
        self.take(self.int(">i"))


def backup_key(entity_dir):
    """The backup key, from the layout's key table (SHA-256 of the key, CBC IV, then the key
    encrypted under each key listed: the user's and the transport key this platform issued)."""
    with open(os.path.join(entity_dir, "layout"), "rb") as f:
        inp = Input(f)
        inp.take(8 + 4 + 16 + 8 + 16 + 1)
        inp.take(inp.int(">i"))                          # detail
        table = inp.take(inp.int(">i"))
    with open(os.path.join(entity_dir, "transportKey"), "rb") as f:
        transport = f.read()
    for i in range(48, len(table), 32):
        decryptor = Cipher(algorithms.AES(transport), modes.CBC(table[32:48])).decryptor()
        key = decryptor.update(table[i:i + 32]) + decryptor.finalize()
        if hashlib.sha256(key).digest() == table[:32]:
            return key
    raise ValueError("the layout's key table does not hold the transport key")


def open_key_list(key, inp):
    """Keys sealed with key: count, GCM IV and tag, 32 bytes a key."""
    count = inp.int(">h")
    iv, tag = inp.take(12), inp.take(16)
    plain = AESGCM(key).decrypt(iv, inp.take(32 * count) + tag, None)
    return [plain[i:i + 32] for i in range(0, len(plain), 32)]


def seal_key_list(key, chunk_key):
    iv = secrets.token_bytes(12)
    sealed = AESGCM(key).encrypt(iv, chunk_key, None)
    return struct.pack(">h", 1) + iv + sealed[-16:] + sealed[:-16]


def open_thumbprint(key, inp):
    """A thumbprint entry's body (length, GCM IV and tag, size + hash type + hash), as the name
    the item is kept under."""
    n = inp.int(">b")
    iv, tag = inp.take(12), inp.take(16)
    return item_name(AESGCM(key).decrypt(iv, inp.take(n) + tag, None))


def item_name(thumbprint):
    return hashlib.sha256(thumbprint).hexdigest()


def chunk_iv(head, position):
    """A chunk's IV: the first 12 bytes of the MD5 of its header and its place in the stream."""
    return hashlib.md5(head + struct.pack(">q", position)).digest()[:12]


def read_chunk_stream(inp, keys, out, parent):
    """Writes the plain data of a chunk stream (ANC1) to out. A parent chunk stands for that many
    bytes of the item a patch is laid over, at the same place, read from parent (empty when that
    item is not kept). True when the stream ends whole (AEND), False when it was reverted (ANE1)
    or a parent chunk reads short."""
    position, whole = 0, True
    while True:
        magic = inp.take(4)
        if magic in (b"AEN1", b"AE41"):
            head = magic + inp.take(4 if magic == b"AEN1" else 8) + inp.take(2)
            size, stored = struct.unpack_from(">i", head, 4)[0], struct.unpack_from(">i", head, len(head) - 6)[0]
            chunk_key = keys[inp.int(">h")]
            tag = inp.take(16)
            data = AESGCM(chunk_key).decrypt(chunk_iv(head, position), inp.take(stored) + tag, None)
            if magic == b"AE41":
                plain = ctypes.create_string_buffer(size)
                if LZ4.LZ4_decompress_safe(data, plain, len(data), size) != size:
                    raise ValueError("LZ4 chunk does not decompress to its size")
                data = plain.raw
        elif magic == b"AEP1":
            size = inp.int(">i")
            inp.take(16)
            parent.seek(position)
            data = parent.read(size)
            whole = whole and len(data) == size
        elif magic in (b"AEND", b"ANE1"):
            return whole and magic == b"AEND"
        elif magic == b"ANUL":                          # heartbeat
            continue
        elif magic[0] != ord("A"):
            # A progress chunk: its magic is empty in this client (DataPackFormatType.PROGRESS), so
            # its four sizes and counts follow at once; the first is a size far below 'A' << 56.
            inp.take(20)
            continue
        else:
            raise ValueError("unknown chunk %r" % magic)
        out.write(data)
        position += size


def keep_payload_items(key, path, items_dir):
    """Keeps each item an uploaded payload (A5PD) completes in items_dir, named by the thumbprint
    entry that follows it: a full entry as it is, a patch laid over the item named by its parent
    thumbprint. Reverted entries and patches of items not kept are passed over."""
    part = os.path.join(items_dir, "%s.part" % uuid.uuid4().hex)
    kept, complete = 0, False
    try:
        with open(path, "rb") as f:
            inp = Input(f)
            if inp.take(8) != PAYLOAD_MAGIC:
                raise ValueError("%s is not a payload" % path)
            inp.take(4 + 16 + 1)
            while True:
                kind = inp.int(">b")
                if kind in (0, 6):                                # data entry: item id, type
                    entry_type = inp.take(5)[4]
                    parent = open_thumbprint(key, inp) if entry_type == 1 else None
                    if entry_type == 2:                           # missing: no data
                        continue
                    if inp.take(5) != b"ANC1\x08":
                        raise ValueError("entry without a chunk stream")
                    keys = open_key_list(key, inp)
                    parent = parent and os.path.join(items_dir, parent)
                    with open(part, "wb") as out, \
                            open(parent if parent and os.path.exists(parent) else os.devnull, "rb") as base:
                        complete = read_chunk_stream(inp, keys, out, base)
                elif kind == 5:                                   # thumbprint of the entry before
                    name = open_thumbprint(key, inp)
                    if complete:
                        os.replace(part, os.path.join(items_dir, name))
                        kept += 1
                    complete = False
                elif kind == 8:                                   # progress: sizes and counts
                    inp.take(24)
                elif kind in (2, 7):                              # end of entries, cancel
                    return kept
                elif kind != 3:                                   # 3: heartbeat
                    raise ValueError("unknown payload entry %d" % kind)
    finally:
        if os.path.exists(part):
            os.remove(part)


def read_index(key, path):
    """[item id, thumbprint] of each item of an uploaded index: a data pack under the backup key
    (8-byte magic, ANC1 chunk stream) holding the index stream, read as far as items go."""
    plain = io.BytesIO()
    with open(path, "rb") as f:
        inp = Input(f)
        inp.take(8)
        if inp.take(5) != b"ANC1\x08":
            raise ValueError("%s is not a data pack" % path)
        read_chunk_stream(inp, open_key_list(key, inp), plain, io.BytesIO())
    plain.seek(0)
    inp = Input(plain)
    inp.take(4 + 16 + 16)                                 # version, index id, account id
    inp.string()
    inp.take(1)
    for _ in range(inp.int(">h")):                        # mount path
        inp.string()
    inp.take(8)
    inp.string()
    for _ in range(inp.int(">h")):                        # data formats
        inp.string()
    for _ in range(inp.int(">h")):                        # extra keys
        inp.string()
        inp.take(1)
    inp.skip_extra()
    inp.take(16)
    for _ in range(inp.int(">b")):                        # backup sets
        inp.string()
        inp.take(16)
        inp.skip_extra()
    items = []
    while True:
        kind = inp.int(">b")
        if kind in (0, 4, 5):                             # node, item, link: common part first
            inp.take(16)
            inp.string()
            inp.take(1)
            inp.skip_extra()
            if kind == 0:
                inp.take(4)
            elif kind == 5:
                inp.take(1)
            else:
                item_id = inp.int(">i")
                inp.take(9)                               # scanned size, data format
                size = inp.take(8)
                hash_type = inp.take(1)
                length = {0: 0, 1: 16, 2: 32, 4: 32, 5: struct.unpack(">q", size)[0]}[hash_type[0] & 15]
                items.append([item_id, size + hash_type + inp.take(length)])
        elif kind == 1:                                   # node listing start
            inp.skip_extra()
        elif kind == 6:                                   # end of entries
            return items
        elif kind not in (2, 3):
            raise ValueError("unknown index entry %d" % kind)


def item_entry(key, item_id, path):
    """A full payload entry of a kept item for a restore: its data under a new chunk key sealed
    with the restored backup's key, in uncompressed chunks."""
    chunk_key = secrets.token_bytes(32)
    yield b"\x00" + struct.pack(">ib", item_id, 0) + b"ANC1\x08" + seal_key_list(key, chunk_key)
    position = 0
    with open(path, "rb") as f:
        while True:
            data = f.read(CHUNK_SIZE)
            if not data:
                break
            head = b"AEN1" + struct.pack(">i", len(data))
            head += struct.pack(">H", zlib.crc32(head) & 0xFFFF)
            sealed = AESGCM(chunk_key).encrypt(chunk_iv(head, position), data, None)
            yield head + b"\x00\x00" + sealed[-16:] + sealed[:-16]
            position += len(data)
    yield b"AEND"


def parse_ranges(text):
    """A range list as the client writes it ("0-4,7"), as inclusive (from, to) pairs."""
    ranges = []
    for part in filter(None, text.split(",")):
        low, _, high = part.partition("-")
        ranges.append((int(low), int(high or low)))
    return ranges


class Reply:
    def __init__(self, status=200, body=b"", content_type=None, headers=None, head=False, file=None,
                 length=None):
        self.status = status
        self.body = body
        self.content_type = content_type
        self.headers = headers or {}
        self.head = head          # HEAD: headers with Content-Length but no body
        self.file = file          # stream this file as the body
        self.length = length


def json_reply(obj, status=200):
    return Reply(status, json.dumps(obj).encode(), "application/json; charset=utf-8")


async def send_reply(writer, reply):
    lines = ["HTTP/1.1 %d %s" % (reply.status, REASONS.get(reply.status, "Status")),
             "Server: storage-platform-stand-in",
             "Date: " + email.utils.formatdate(usegmt=True)]
    if reply.content_type:
        lines.append("Content-Type: " + reply.content_type)
    for k, v in reply.headers.items():
        lines.append("%s: %s" % (k, v))
    if reply.status not in (204, 304):
        length = reply.length if reply.length is not None else len(reply.body)
        lines.append("Content-Length: %d" % length)
    writer.write(("\r\n".join(lines) + "\r\n\r\n").encode("latin-1"))
    if not reply.head and reply.status not in (204, 304):
        if reply.file:
            with open(reply.file, "rb") as f:
                while True:
                    buf = f.read(256 * 1024)
                    if not buf:
                        break
                    writer.write(buf)
                    await writer.drain()
        else:
            writer.write(reply.body)
    await writer.drain()


class StreamingReply:
    """A 200 reply whose chunked body is written while the request body is still being read."""

    def __init__(self, writer, content_type="application/octet-stream"):
        self.writer = writer
        self.content_type = content_type
        self.started = False

    async def start(self):
        self.writer.write(("HTTP/1.1 200 OK\r\nServer: storage-platform-stand-in\r\n"
                           "Content-Type: %s\r\nTransfer-Encoding: chunked\r\n\r\n"
                           % self.content_type).encode())
        await self.writer.drain()
        self.started = True

    async def send(self, data):
        self.writer.write(b"%x\r\n" % len(data) + data + b"\r\n")
        await self.writer.drain()

    async def finish(self):
        self.writer.write(b"0\r\n\r\n")
        await self.writer.drain()


# --------------------------------------------------------------------------------------------
# The platform
# --------------------------------------------------------------------------------------------
class Platform:
    def __init__(self, store, advertised_host):
        self.store = store
        self.host = advertised_host   # host[:port] given back as StorageServer and in Locations
        self.paced = {}               # session id -> when the session's paced payload may go on

    # auth -------------------------------------------------------------------------------
    def authenticate(self, req):
        """Basic <accountGuid>:<encryptionKey> (cloud.AccountCredentials)."""
        auth = req.header("authorization", "")
        if not auth.lower().startswith("basic "):
            raise HttpError(401, None, "credentials required")
        try:
            guid, key = base64.b64decode(auth[6:].strip()).decode("utf-8").split(":", 1)
        except Exception:
            raise HttpError(401, None, "malformed credentials")
        acc = self.store.account(guid)
        if acc is None:
            raise HttpError(404, ACCOUNT_NOT_FOUND, "account %s not found" % guid)
        if not secrets.compare_digest(acc["EncryptionKey"], key):
            raise HttpError(400, INCORRECT_ACCOUNT_KEY, "incorrect account key")
        self.note_licences(req)
        return acc

    _licences_seen = set()

    def note_licences(self, req):
        """The User-Agent names the licences the client asks about ("licences=97,85=2"); none is
        granted (the account's Features stay empty). Each distinct list is logged once."""
        agent = req.header("user-agent", "")
        m = re.search(r"licences=([^;)]*)", agent)
        if m and m.group(1) not in self._licences_seen:
            self._licences_seen.add(m.group(1))
            LOG.info("licences asked about by the client, all refused: %s", m.group(1))

    def account_json(self, acc):
        return {
            "AccountGuid": acc["AccountGuid"],
            "GroupName": acc["GroupName"],
            "AccountName": acc["AccountName"],
            "StorageServer": self.host,
            "BackupEnabled": not acc.get("Disabled", False),
            # An evaluation account unless a test marks it registered in its account.json.
            "Registered": acc.get("Registered", False),
            "Profile": acc.get("Profile", {}),
            "SmallFileThreshold": acc.get("SmallFileThreshold", 0),
            "SettingKey": acc["SettingKey"],
            "Features": [],                       # no feature licence is ever granted
            "Properties": acc.get("Properties", {}),
            "Limit": acc.get("Limit", 0),
            "HardLimit": acc.get("HardLimit", 0),
        }

    def handle_json(self, acc):
        return {"AccountGuid": acc["AccountGuid"], "StorageServer": self.host}

    # session helpers --------------------------------------------------------------------
    def session_for(self, req, coll, date):
        """Requests made inside a session carry ?session=<id> and no credentials."""
        sess = self.store.session(req.query.get("session", ""))
        if sess is None:
            raise HttpError(403, INVALID_PARAMETER, "unknown session")
        if not sess["Open"]:
            raise HttpError(403, INVALID_PARAMETER, "session %s is closed" % sess["SessionId"])
        if sess["Collection"] != coll or sess["Date"] != date:
            raise HttpError(403, INVALID_PARAMETER, "session %s is for %s/%s"
                            % (sess["SessionId"], sess["Collection"], sess["Date"]))
        return sess

    def require_write(self, sess):
        if sess["Type"] not in ("backup", "archive"):
            raise HttpError(403, INVALID_PARAMETER, "a %s session cannot upload" % sess["Type"])

    # dispatch ---------------------------------------------------------------------------
    async def handle(self, req):
        p = req.path
        if not p.startswith("/api/"):
            raise HttpError(404, None, "not found")
        parts = [x for x in p[len("/api/"):].split("/") if x != ""]
        m = req.method

        if parts == ["account"]:
            if m == "POST":
                return await self.create_account(req)
            if m == "GET":
                return self.find_account(req)
        if len(parts) == 2 and parts[0] == "updates" and m in ("GET", "HEAD"):
            return self.update_file(req, parts[1])
        if parts[:1] != ["client"]:
            raise HttpError(404, None, "no such resource %s" % p)
        parts = parts[1:]

        # Session-scoped data requests (bare requests to the session Location, no credentials)
        if (len(parts) >= 3 and parts[0] in COLLECTIONS and DATE_RE.match(parts[1])
                and "session" in req.query):
            return await self.session_request(req, parts[0], parts[1], parts[2:])

        if parts[:1] == ["account"]:
            return await self.account_request(req, parts[1:])
        if parts[:1] == ["sessions"]:
            return await self.sessions_request(req, parts[1:])
        if parts == ["scans", "queries"]:
            return self.scan_queries(req)
        if len(parts) == 3 and parts[0] == "scans" and parts[2] == "queries":
            return await self.scan_query_result(req, parts[1])
        # /client/<type>s/<date>/analysis (StoragePlatformAnalysisManager: backup, restore, ...)
        if len(parts) == 3 and re.match(r"^[a-z]+s$", parts[0]) and parts[2] == "analysis":
            return await self.analysis(req, parts[0], parts[1])
        if len(parts) >= 1 and parts[0] in COLLECTIONS:
            return await self.collection_request(req, parts[0], parts[1:])
        raise HttpError(404, None, "no such resource %s" % p)

    # accounts ---------------------------------------------------------------------------
    async def create_account(self, req):
        try:
            body = json.loads((await req.read_body()) or b"{}")
        except ValueError:
            raise HttpError(400, INVALID_PARAMETER, "request body is not JSON")
        for field in ("GroupName", "GroupKey", "AccountName", "Password", "EncryptionKey"):
            if not isinstance(body.get(field), str) or body.get(field) == "":
                raise HttpError(400, INVALID_PARAMETER, "%s is required" % field)
        groups = self.store.groups()
        if body["GroupName"] not in groups:
            raise HttpError(403, GROUP_NOT_FOUND, "group %s not found" % body["GroupName"])
        if not secrets.compare_digest(groups[body["GroupName"]], body["GroupKey"]):
            raise HttpError(403, INCORRECT_GROUP_KEY, "incorrect group key")
        if self.store.find_account(body["GroupName"], body["AccountName"]):
            raise HttpError(403, ACCOUNT_EXISTS, "account %s already exists in group %s"
                            % (body["AccountName"], body["GroupName"]))
        acc = {
            "AccountGuid": str(uuid.uuid4()),
            "GroupName": body["GroupName"],
            "AccountName": body["AccountName"],
            "Password": body["Password"],
            "EncryptionKey": body["EncryptionKey"],
            "Properties": {k: v for k, v in (body.get("Properties") or {}).items()},
            "SettingKey": base64.b64encode(secrets.token_bytes(32)).decode(),
            "Profile": {},
            "Created": now_iso(),
            # the group's quota for new accounts: soft limit, and twice that as the hard limit
            "Limit": ACCOUNT_QUOTA[0],
            "HardLimit": 2 * ACCOUNT_QUOTA[0],
        }
        self.store.save_account(acc)
        LOG.info("created account %s (%s/%s)", acc["AccountGuid"], acc["GroupName"], acc["AccountName"])
        return json_reply(self.handle_json(acc), 201)

    def find_account(self, req):
        q = req.query
        group, name = q.get("group", ""), q.get("account", "")
        if group not in self.store.groups():
            raise HttpError(403, GROUP_NOT_FOUND, "group %s not found" % group)
        acc = self.store.find_account(group, name)
        if acc is None:
            raise HttpError(403, ACCOUNT_NOT_FOUND, "account %s not found" % name)
        if not secrets.compare_digest(acc["Password"], q.get("password", "")):
            raise HttpError(403, WRONG_PASSWORD, "wrong password")
        if not secrets.compare_digest(acc["EncryptionKey"], q.get("key", "")):
            raise HttpError(403, INCORRECT_ACCOUNT_KEY, "incorrect account key")
        return json_reply(self.handle_json(acc))

    async def account_request(self, req, rest):
        acc = self.authenticate(req)
        m = req.method
        if rest == [] and m == "GET":
            return json_reply(self.account_json(acc))
        if rest == [] and m == "DELETE":
            self.store.delete_account(acc["AccountGuid"])
            LOG.info("deleted account %s", acc["AccountGuid"])
            return Reply(200)
        if rest == ["password"] and m == "GET":
            ok = secrets.compare_digest(acc["Password"], req.query.get("password", ""))
            if not ok:
                raise HttpError(400, WRONG_PASSWORD, "wrong password")
            return Reply(204)
        if rest == ["password"] and m == "PUT":
            if not secrets.compare_digest(acc["Password"], req.query.get("OldPassword", "")):
                raise HttpError(400, WRONG_PASSWORD, "wrong password")
            new = req.query.get("NewPassword", "")
            if not new:
                raise HttpError(400, INVALID_PARAMETER, "NewPassword is required")
            acc["Password"] = new
            self.store.save_account(acc)
            return Reply(200)
        if rest == ["key"] and m == "PUT":
            new = req.query.get("key", "")
            if not new:
                raise HttpError(400, INVALID_PARAMETER, "key is required")
            acc["EncryptionKey"] = new
            self.store.save_account(acc)
            return Reply(200)
        if rest == ["properties"] and m == "PATCH":
            return await self.patch_properties(req, acc)
        if rest == ["updates"] and m == "GET":
            return self.updates_reply()
        raise HttpError(405 if rest in ([], ["password"], ["key"]) else 404, None, "unsupported")

    async def patch_properties(self, req, acc):
        """PATCH /client/account/properties: a JSON object of names to values; a null value
        removes the property. GET /client/account gives them back as "Properties"."""
        try:
            props = json.loads((await req.read_body()) or b"{}")
        except ValueError:
            raise HttpError(400, INVALID_PARAMETER, "properties are not JSON")
        if not isinstance(props, dict):
            raise HttpError(400, INVALID_PARAMETER, "properties must be an object")
        stored = acc.setdefault("Properties", {})
        for name, value in props.items():
            if value is None:
                stored.pop(name, None)
            else:
                stored[name] = value
        self.store.save_account(acc)
        LOG.info("account %s properties: %s", acc["AccountGuid"], json.dumps(props))
        return Reply(204)

    def update_list(self):
        """DATA/updates.json: a JSON list of {"Name", "Version", "Url"} or, for an update file kept in
        the data folder, {"Name", "Version", "File"} (none when the file is absent)."""
        updates = read_json(os.path.join(self.store.root, "updates.json"), [])
        if not isinstance(updates, list):
            raise HttpError(500, None, "updates.json is not a list")
        return updates

    def updates_reply(self):
        """GET /client/account/updates: the client builds listed in DATA/updates.json; an entry with
        a "File" gets the address where it is served as its "Url"."""
        updates = self.update_list()
        for update in updates:
            if update.get("File"):
                update.setdefault("Url", "https://%s/api/updates/%s" % (self.host, update["File"]))
        return json_reply({"Updates": updates})

    def update_file(self, req, name):
        """GET /updates/NAME (DownloadManager, a bare request without credentials): the file that an
        entry of updates.json names as its "File", with its name in Content-Disposition."""
        if name not in [update.get("File") for update in self.update_list()]:
            raise HttpError(404, None, "no such update %s" % name)
        reply = self.file_reply(req, os.path.join(self.store.root, name))
        reply.headers["Content-Disposition"] = 'attachment; filename="%s"' % name
        return reply

    # sessions ---------------------------------------------------------------------------
    async def sessions_request(self, req, rest):
        acc = self.authenticate(req)
        m = req.method
        if rest == [] and m == "POST":
            await req.drain_body()
            return self.create_session(req, acc)
        if len(rest) == 1:
            sess = self.store.session(rest[0])
            if sess is None or sess["AccountGuid"] != acc["AccountGuid"]:
                raise HttpError(404, None, "no such session")
            if m == "GET":
                if not sess["Open"]:
                    raise HttpError(404, None, "session closed")
                return json_reply(self.session_json(sess))
            if m == "PATCH":
                try:
                    settings = json.loads((await req.read_body()) or b"{}")
                except ValueError:
                    raise HttpError(400, INVALID_PARAMETER, "settings are not JSON")
                if not sess["Open"]:
                    raise HttpError(403, INVALID_PARAMETER, "session is closed")
                sess["Settings"] = settings
                sess["SettingsUpdated"] = now_iso()
                self.store.save_session(sess)
                return Reply(204)
            if m == "DELETE":
                if not sess["Open"]:
                    raise HttpError(404, None, "session already closed")
                # Finalizing reads the whole upload: off the loop, so other requests go on.
                await asyncio.get_running_loop().run_in_executor(None, self.close_session, sess)
                return Reply(204)
        raise HttpError(404, None, "no such session resource")

    def session_json(self, sess):
        return {"SessionId": sess["SessionId"], "Location": sess["Location"],
                "LastBackupSessionID": sess.get("LastBackupSessionID")}

    def create_session(self, req, acc):
        kind = req.query.get("type", "")
        guid = acc["AccountGuid"]
        if kind in ("backup", "restore"):
            coll, date = "backups", req.query.get("backupDate", "")
        elif kind == "archive":
            coll, date = "archives", req.query.get("archiveDate", "")
        else:
            raise HttpError(400, INVALID_PARAMETER, "unknown session type %r" % kind)
        if not DATE_RE.match(date):
            raise HttpError(400, INVALID_PARAMETER, "bad date %r" % date)
        ent = self.store.entity(guid, coll, date)
        if kind == "restore":
            if ent is None or not ent.get("Complete"):
                raise HttpError(400, INVALID_PARAMETER, "no finished backup at %s" % date)
        else:
            if ent is not None and ent.get("Complete"):
                raise HttpError(400, INVALID_PARAMETER, "%s at %s already exists" % (kind, date))
            if ent is None:
                ent = {"Date": date, "Complete": False, "Created": now_iso(), "Mounts": {}}
                self.store.save_entity(guid, coll, date, ent)
        sess = {
            "SessionId": uuid.uuid4().hex,
            "Type": kind,
            "AccountGuid": guid,
            "Collection": coll,
            "Date": date,
            "Location": "https://%s/api/client/%s/" % (self.host, coll),
            "Open": True,
            "Opened": now_iso(),
        }
        if kind == "backup":
            # The id of the session of the last backup to this account, so a client can tell
            # whether some other client backed up in between.
            sess["LastBackupSessionID"] = acc.get("LastBackupSessionID")
            acc["LastBackupSessionID"] = sess["SessionId"]
            self.store.save_account(acc)
        self.store.save_session(sess)
        LOG.info("opened %s session %s for %s %s", kind, sess["SessionId"], guid, date)
        return json_reply(self.session_json(sess), 201)

    def close_session(self, sess):
        sess["Open"] = False
        sess["Closed"] = now_iso()
        self.store.save_session(sess)
        if sess["Type"] in ("backup", "archive"):
            # Finalize: the entity is listed once a layout was stored; without one the
            # unfinished upload is dropped.
            guid, coll, date = sess["AccountGuid"], sess["Collection"], sess["Date"]
            ent = self.store.entity(guid, coll, date)
            d = self.store.entity_dir(guid, coll, date)
            if ent is not None and os.path.exists(os.path.join(d, "layout")):
                ent["FinalizePending"] = True
                self.store.save_entity(guid, coll, date, ent)
                try:
                    self.finalize(guid, d, ent)
                except Exception:
                    LOG.exception("%s %s: its items could not be read", coll, date)
                ent.update(Complete=True, FinalizePending=False, Finalized=now_iso())
                self.store.save_entity(guid, coll, date, ent)
                LOG.info("finalized %s %s with mounts %s", coll, date, sorted(ent["Mounts"]))
            elif ent is not None and not ent.get("Complete"):
                shutil.rmtree(d, ignore_errors=True)
                LOG.info("dropped unfinished %s %s (no layout)", coll, date)
        LOG.info("closed session %s", sess["SessionId"])

    def items_dir(self, guid):
        d = os.path.join(self.store.account_dir(guid), "items")
        os.makedirs(d, exist_ok=True)
        return d

    def finalize(self, guid, d, ent):
        """Keeps the items that the backup's payloads complete, and writes each mount's item table
        ([item id, name of the kept item]) from its index: an item that is not uploaded again
        is found under its thumbprint among those kept from earlier backups. Items of no size and
        small ones whose data the index embeds are kept from the index."""
        key, items = backup_key(d), self.items_dir(guid)
        for mount in sorted(ent["Mounts"]):
            if os.path.exists(os.path.join(d, mount + ".payload")):
                try:
                    LOG.info("kept %d items of payload %s", keep_payload_items(
                        key, os.path.join(d, mount + ".payload"), items), mount)
                except Exception:
                    LOG.exception("payload %s could not be read to its end", mount)
        for mount in sorted(ent["Mounts"]):
            if not os.path.exists(os.path.join(d, mount + ".index")):
                continue
            table = []
            for item_id, thumbprint in read_index(key, os.path.join(d, mount + ".index")):
                name = item_name(thumbprint)
                size = struct.unpack_from(">q", thumbprint)[0]
                if (size == 0 or thumbprint[8] & 15 == 5) and not os.path.exists(os.path.join(items, name)):
                    with open(os.path.join(items, name), "wb") as f:
                        f.write(thumbprint[9:] if size else b"")
                table.append([item_id, name])
            write_json(os.path.join(d, mount + ".items"), table)

    # collections (authenticated) ---------------------------------------------------------
    async def collection_request(self, req, coll, rest):
        acc = self.authenticate(req)
        guid = acc["AccountGuid"]
        m = req.method
        if rest == [] and m == "GET":
            pending = req.query.get("finalizePending") == "true"
            return json_reply([self.entity_info(guid, coll, d, e) for d, e in self.store.entities(guid, coll)
                               if e.get("Complete") or (pending and e.get("FinalizePending"))])
        if not rest or not DATE_RE.match(rest[0]):
            raise HttpError(404, None, "no such entity")
        date = rest[0]
        d = self.store.entity_dir(guid, coll, date)
        ent = self.store.entity(guid, coll, date)
        if rest[1:] == ["transportKey"] and m == "GET":
            return json_reply(self.transport_key(guid, coll, date))
        if ent is None:
            raise HttpError(404, None, "no %s at %s" % (coll, date))
        if len(rest) == 1 and m == "DELETE":
            shutil.rmtree(d)
            LOG.info("deleted %s %s", coll, date)
            return Reply(204)
        if rest[1:] == ["layout"] and m == "GET":
            return self.file_reply(req, os.path.join(d, "layout"), conditional=True)
        if len(rest) == 2 and UUID_RE.match(rest[1]) and m in ("GET", "HEAD"):
            return self.file_reply(req, os.path.join(d, rest[1].lower() + ".index"))
        if len(rest) == 3 and UUID_RE.match(rest[1]) and rest[2] == "cache" and m == "GET":
            return self.file_reply(req, os.path.join(d, rest[1].lower() + ".cache"))
        if len(rest) == 3 and UUID_RE.match(rest[1]) and rest[2] == "missing" and m == "GET":
            return self.missing_of_stored(guid, coll, date, rest[1].lower())
        raise HttpError(404, None, "no such resource")

    def entity_info(self, guid, coll, date, ent):
        info = {"Date": date, "IsFinalizePending": bool(ent.get("FinalizePending")),
                "MountPoints": sorted(ent.get("Mounts", {}))}
        if coll == "backups":
            info.update({"IsOnline": True, "IsRollup": False, "IsHsm": False,
                         "IsTransferPending": False, "IsDefaultBackupSet": True})
        return info

    def transport_key(self, guid, coll, date):
        """One random 32-byte key per entity, made on first request and kept."""
        d = self.store.entity_dir(guid, coll, date)
        path = os.path.join(d, "transportKey")
        if not os.path.exists(path):
            os.makedirs(d, exist_ok=True)
            with open(path, "wb") as f:
                f.write(secrets.token_bytes(32))
        with open(path, "rb") as f:
            return base64.b64encode(f.read()).decode()

    def file_reply(self, req, path, conditional=False):
        if not os.path.exists(path):
            raise HttpError(404, None, "not stored")
        st = os.stat(path)
        mtime = int(st.st_mtime)
        headers = {"Last-Modified": email.utils.formatdate(mtime, usegmt=True)}
        if conditional and req.header("if-modified-since"):
            try:
                since = email.utils.parsedate_to_datetime(req.header("if-modified-since")).timestamp()
                if mtime <= since:
                    return Reply(304, headers=headers)
            except (TypeError, ValueError):
                pass
        return Reply(200, content_type="application/octet-stream", headers=headers,
                     head=req.method == "HEAD", file=path, length=st.st_size)

    @staticmethod
    def range_stream(ranges):
        """RangeList binary stream of inclusive (from, to) pairs, then EOF."""
        return b"".join(bytes([RANGE_RANGE]) + struct.pack(">ii", low, high)
                        for low, high in ranges) + bytes([RANGE_EOF])

    def missing_of_stored(self, guid, coll, date, mount):
        """Items of a stored entity's mount whose data the platform lacks: see missing_items."""
        return self.missing_items(guid, read_json(os.path.join(self.store.entity_dir(guid, coll, date),
                                                               mount + ".items")))

    def missing_items(self, guid, table):
        """The items of an item table ([item id, name]) that are not kept (204 when none); every
        item when there is no table."""
        if table is None:
            return Reply(200, self.range_stream([(0, MAX_ITEM_ID)]), "application/octet-stream")
        items, ranges = self.items_dir(guid), []
        for item_id, name in table:
            if not os.path.exists(os.path.join(items, name)):
                if ranges and ranges[-1][1] == item_id - 1:
                    ranges[-1] = (ranges[-1][0], item_id)
                else:
                    ranges.append((item_id, item_id))
        if not ranges:
            return Reply(204)
        return Reply(200, self.range_stream(ranges), "application/octet-stream")

    # analysis ---------------------------------------------------------------------------
    async def analysis(self, req, plural, date):
        acc = self.authenticate(req)
        if req.method not in ("PUT", "POST"):
            raise HttpError(405, None, "unsupported")
        body = await req.read_body()
        try:
            doc = json.loads(body or b"{}")
        except ValueError:
            raise HttpError(400, INVALID_PARAMETER, "analysis is not JSON")
        if not DATE_RE.match(date):
            raise HttpError(400, INVALID_PARAMETER, "bad date")
        d = os.path.join(self.store.account_dir(acc["AccountGuid"]), "analysis", plural)
        os.makedirs(d, exist_ok=True)
        write_json(os.path.join(d, date + ".json"), doc)
        return Reply(204)

    def scan_queries(self, req):
        """GET /client/scans/queries (StoragePlatformScanAnalysisManager.retrieveQueries): the queries
        the platform wants run on the account's insight scan index, the JSON list of {"id", "content"}
        in DATA/scan-queries.json; 204 when the file is absent or empty."""
        self.authenticate(req)
        if req.method != "GET":
            raise HttpError(405, None, "unsupported")
        queries = read_json(os.path.join(self.store.root, "scan-queries.json"), [])
        if not isinstance(queries, list):
            raise HttpError(500, None, "scan-queries.json is not a list")
        return json_reply(queries) if queries else Reply(204)

    async def scan_query_result(self, req, date):
        """POST /client/scans/{date}/queries (submitQueryResults, failQuery): a query's result or
        failure, kept as accounts/<guid>/analysis/queries/<date>/<queryId>.json."""
        acc = self.authenticate(req)
        if req.method != "POST":
            raise HttpError(405, None, "unsupported")
        try:
            doc = json.loads((await req.read_body()) or b"{}")
        except ValueError:
            raise HttpError(400, INVALID_PARAMETER, "query result is not JSON")
        if not DATE_RE.match(date) or not re.match(r"^[\w.-]+$", str(doc.get("queryId", ""))):
            raise HttpError(400, INVALID_PARAMETER, "bad date or query id")
        d = os.path.join(self.store.account_dir(acc["AccountGuid"]), "analysis", "queries", date)
        os.makedirs(d, exist_ok=True)
        write_json(os.path.join(d, doc["queryId"] + ".json"), doc)
        return Reply(204)

    # session-scoped data ----------------------------------------------------------------
    async def session_request(self, req, coll, date, rest):
        if len(rest) == 2 and UUID_RE.match(rest[0]) and rest[1] == "missing" and req.method == "GET":
            # A backup asks, inside its own session, which items of the previous backup's mount
            # the platform lacks (PreviousBackupMountFactory): answered from what is stored.
            sess = self.store.session(req.query.get("session", ""))
            if sess is not None and sess["Open"] and sess["Collection"] == coll and sess["Date"] != date:
                if self.store.entity(sess["AccountGuid"], coll, date) is None:
                    raise HttpError(404, None, "no such resource")
                return self.missing_of_stored(sess["AccountGuid"], coll, date, rest[0].lower())
        sess = self.session_for(req, coll, date)
        guid = sess["AccountGuid"]
        d = self.store.entity_dir(guid, coll, date)
        m = req.method
        if rest == ["layout"] and m == "PUT":
            self.require_write(sess)
            await self.store_body(req, os.path.join(d, "layout"))
            return Reply(204)
        if len(rest) == 1 and UUID_RE.match(rest[0]) and m == "PUT":
            self.require_write(sess)
            mount = rest[0].lower()
            await self.store_body(req, os.path.join(d, mount + ".index"))
            self.update_mount(guid, coll, date, mount, IndexUploaded=now_iso(),
                              PayloadIndex=req.query.get("payloadIndex"),
                              PayloadCount=req.query.get("payloadCount"))
            return Reply(204)
        if len(rest) == 2 and UUID_RE.match(rest[0]):
            mount, what = rest[0].lower(), rest[1]
            if what == "files" and m == "PATCH":
                self.require_write(sess)
                if req.header("upgrade"):
                    raise HttpError(400, INVALID_PARAMETER,
                                    "payload upgrade %s not offered by this stand-in; use the jetty "
                                    "payload connection" % req.header("upgrade"))
                return await self.receive_payload(req, guid, coll, date, mount)
            if what == "status" and m == "GET":
                return self.payload_status(guid, coll, date, mount)
            if what == "missing" and m == "GET":
                self.require_write(sess)
                # Deduplicating (staged) backups send the layout and the index first, then ask
                # which of its items to upload: those not kept already.
                try:
                    table = [[i, item_name(t)] for i, t in read_index(backup_key(d), os.path.join(d, mount + ".index"))]
                except (OSError, ValueError):
                    table = None
                return self.missing_items(guid, table)
            if what == "files" and m == "GET":
                return await self.send_payload(req, guid, coll, date, mount)
        raise HttpError(404, None, "no such session resource")

    async def store_body(self, req, path):
        os.makedirs(os.path.dirname(path), exist_ok=True)
        tmp = path + ".part"
        with open(tmp, "wb") as f:
            while True:
                data = await req.read_some()
                if not data:
                    break
                f.write(data)
        os.replace(tmp, path)

    def update_mount(self, guid, coll, date, mount, **fields):
        ent = self.store.entity(guid, coll, date)
        ent.setdefault("Mounts", {}).setdefault(mount, {}).update(fields)
        self.store.save_entity(guid, coll, date, ent)

    def payload_status(self, guid, coll, date, mount):
        path = os.path.join(self.store.entity_dir(guid, coll, date), mount + ".payload")
        info = (self.store.entity(guid, coll, date) or {}).get("Mounts", {}).get(mount, {})
        size = os.path.getsize(path) if os.path.exists(path) else 0
        # Only the byte position is known to the platform; the item id/position are the ones the
        # client sent when it last (re)started this payload.
        return json_reply({"ItemId": int(info.get("ItemId", 0)),
                           "ItemPosition": int(info.get("ItemPosition", 0)),
                           "PayloadPosition": size})

    async def receive_payload(self, req, guid, coll, date, mount):
        """PATCH .../{mountId}/files: full duplex. The body is appended to <mount>.payload while
        0x00+int64 acknowledgements go back; when the body ends 0x01 (imported) is sent."""
        d = self.store.entity_dir(guid, coll, date)
        path = os.path.join(d, mount + ".payload")
        q = req.query
        start = 0
        if "payloadPosition" in q:
            start = int(q["payloadPosition"])
            have = os.path.getsize(path) if os.path.exists(path) else 0
            if start > have:
                raise HttpError(400, INVALID_PARAMETER, "resume position %d beyond stored %d"
                                % (start, have))
        self.update_mount(guid, coll, date, mount, Imported=False,
                          ItemId=int(q.get("itemId", 0)), ItemPosition=int(q.get("itemPosition", 0)),
                          SmallFileThreshold=q.get("smallFileThreshold"))
        reply = StreamingReply(req.writer)
        await req._continue()
        await reply.start()
        try:
            return await self._receive_into(req, reply, path, start, guid, coll, date, mount)
        except (ConnectionError, asyncio.IncompleteReadError):
            raise
        except Exception as ex:
            # The 200 is already out: report the failure in the reply stream (0x02 + ErrorList).
            LOG.exception("payload %s/%s/%s failed", coll, date, mount)
            await reply.send(bytes([RESP_ERROR]) + error_list(INVALID_PARAMETER, str(ex)))
            await reply.finish()
            return None

    async def _receive_into(self, req, reply, path, start, guid, coll, date, mount):
        position = start
        acked = start
        last_ack = time.monotonic()
        mode = "r+b" if os.path.exists(path) else "wb"
        size = 256 * 1024
        with open(path, mode) as f:
            f.seek(start)
            f.truncate()
            try:
                while True:
                    data = await req.read_some(size)
                    if not data:
                        break
                    f.write(data)
                    position += len(data)
                    size = await self.pace(req.query.get("session", ""), len(data))
                    if (position - acked >= ACK_EVERY_BYTES
                            or time.monotonic() - last_ack >= ACK_EVERY_SECONDS):
                        f.flush()
                        await reply.send(bytes([RESP_POSITION]) + position.to_bytes(8, "big"))
                        acked, last_ack = position, time.monotonic()
                f.flush()
            except (ConnectionError, asyncio.IncompleteReadError) as ex:
                LOG.warning("payload %s/%s/%s cut at %d: %s", coll, date, mount, position, ex)
                f.flush()
                raise
        await reply.send(bytes([RESP_POSITION]) + position.to_bytes(8, "big"))
        self.update_mount(guid, coll, date, mount, Imported=True, PayloadSize=position)
        await reply.send(bytes([RESP_IMPORTED]))
        await reply.finish()
        LOG.info("imported payload %s/%s/%s: %d bytes", coll, date, mount, position)
        return None

    async def pace(self, sid, size):
        """A platform keeps a session to the speed limit it was last told (Settings.SpeedLimit, bytes
        a second; -1 none): each payload piece of the session waits for its share of the time.
        Answers how much to read next, about a second's worth."""
        limit = ((self.store.session(sid) or {}).get("Settings") or {}).get("SpeedLimit") or -1
        if limit <= 0:
            return 256 * 1024
        now = time.monotonic()
        due = max(now, self.paced.get(sid, now)) + size / limit
        self.paced[sid] = due
        await asyncio.sleep(due - now)
        return max(1024, min(256 * 1024, limit))

    async def send_payload(self, req, guid, coll, date, mount):
        """Restore: GET .../{mountId}/files with the wanted item ranges as a JSON string body. The
        reply is a payload (A5PD) of the mount with an entry for each wanted item of its item table
        in id order: the kept item under the restored backup's key, or a missing entry."""
        ranges = await req.read_body(16 * 1024 * 1024)
        try:
            wanted = json.loads(ranges or b'""')
        except ValueError:
            raise HttpError(400, INVALID_PARAMETER, "range list is not a JSON string")
        if not isinstance(wanted, str) or (wanted and not re.match(r"^[0-9,\-]+$", wanted)):
            raise HttpError(400, INVALID_PARAMETER, "bad range list")
        d = self.store.entity_dir(guid, coll, date)
        table = read_json(os.path.join(d, mount + ".items"))
        if table is None:
            raise HttpError(404, None, "no payload for mount %s" % mount)
        LOG.info("restore %s/%s/%s items %s", coll, date, mount, wanted or "(none)")
        key, items, ranges = backup_key(d), self.items_dir(guid), parse_ranges(wanted)
        reply = StreamingReply(req.writer)
        await reply.start()
        await reply.send(PAYLOAD_MAGIC + struct.pack(">i", 8) + uuid.UUID(mount).bytes + b"\x00")
        for item_id, name in table:
            if not any(low <= item_id <= high for low, high in ranges):
                continue
            path = os.path.join(items, name)
            if not os.path.exists(path):
                await reply.send(b"\x00" + struct.pack(">ib", item_id, 2))
                continue
            for part in item_entry(key, item_id, path):
                await reply.send(part)
        await reply.send(b"\x02")
        await reply.finish()
        return None


# --------------------------------------------------------------------------------------------
# Connection loop
# --------------------------------------------------------------------------------------------
async def read_head(reader):
    line = await reader.readline()
    if not line:
        return None
    while line in (b"\r\n", b"\n"):
        line = await reader.readline()
        if not line:
            return None
    method, target, _ = line.decode("latin-1").rstrip("\r\n").split(" ", 2)
    headers = {}
    while True:
        h = await reader.readline()
        if h in (b"\r\n", b"\n", b""):
            break
        k, _, v = h.decode("latin-1").partition(":")
        headers[k.strip().lower()] = v.strip()
    return method, target, headers


def make_handler(platform):
    async def on_connection(reader, writer):
        peer = writer.get_extra_info("peername")
        try:
            while True:
                head = await read_head(reader)
                if head is None:
                    break
                method, target, headers = head
                req = Request(method, target, headers, reader, writer)
                try:
                    reply = await platform.handle(req)
                    status = reply.status if reply else 200
                except HttpError as e:
                    status = e.status
                    if e.code is not None and e.status in (400, 403, 503):
                        reply = Reply(e.status, error_list(e.code, e.message), "application/json")
                    else:
                        reply = Reply(e.status, e.message.encode(), "text/plain; charset=utf-8")
                except (ConnectionError, asyncio.IncompleteReadError):
                    raise
                except Exception as e:   # a bug in the stand-in: say so and keep serving
                    LOG.exception("failed %s %s", method, target)
                    status = 500
                    reply = Reply(500, str(e).encode(), "text/plain; charset=utf-8")
                LOG.info("%s %s %s -> %s", peer[0] if peer else "-", method, target, status)
                if reply is not None:
                    if not req.body_done and req.body_started is False and \
                            req.header("expect", "").lower() == "100-continue":
                        # Refused before the body was asked for: the client sends none.
                        await send_reply(writer, reply)
                        break
                    if not req.body_done:
                        await req.drain_body()
                    await send_reply(writer, reply)
                if req.header("connection", "").lower() == "close":
                    break
        except (ConnectionError, asyncio.IncompleteReadError, ssl.SSLError) as e:
            LOG.debug("connection %s ended: %s", peer, e)
        finally:
            try:
                writer.close()
            except Exception:
                pass
    return on_connection


# --------------------------------------------------------------------------------------------
# TLS material
# --------------------------------------------------------------------------------------------
def ensure_certificate(tls_dir, host):
    """Self-signed certificate for the loopback host, made with openssl on first start."""
    os.makedirs(tls_dir, exist_ok=True)
    crt, key = os.path.join(tls_dir, "server.crt"), os.path.join(tls_dir, "server.key")
    if not (os.path.exists(crt) and os.path.exists(key)):
        san = "IP:%s,DNS:localhost" % host if re.match(r"^[\d.]+$", host) else "DNS:%s" % host
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256",
                        "-days", "825", "-subj", "/CN=%s/O=storage-platform stand-in" % host,
                        "-addext", "subjectAltName=" + san,
                        "-addext", "basicConstraints=critical,CA:TRUE",
                        "-keyout", key, "-out", crt], check=True,
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        os.chmod(key, 0o600)
        LOG.info("generated %s", crt)
    return crt, key


ACCOUNT_QUOTA = [0]


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    ap.add_argument("--data", required=True, help="folder for accounts, sessions and uploads")
    ap.add_argument("--host", default="127.0.0.1", help="address to listen on (loopback)")
    ap.add_argument("--port", type=int, default=8443)
    ap.add_argument("--advertise", help="host[:port] handed out as StorageServer and in session "
                                        "Locations (default host:port)")
    ap.add_argument("--tls-dir", default=os.path.join(HERE, "tls"),
                    help="where server.crt/server.key are made and kept")
    ap.add_argument("--group", action="append", default=[], metavar="NAME:KEY",
                    help="account group that accounts may be created in (kept in the data folder)")
    ap.add_argument("--quota", type=float, default=10,
                    help="soft limit in GB of new accounts (the hard limit is twice that)")
    ap.add_argument("-v", "--verbose", action="store_true")
    args = ap.parse_args()
    logging.basicConfig(level=logging.DEBUG if args.verbose else logging.INFO,
                        format="%(asctime)s %(levelname)s %(message)s")

    store = Store(args.data)
    ACCOUNT_QUOTA[0] = int(args.quota * 1024 ** 3)
    for g in args.group:
        name, sep, key = g.partition(":")
        if not sep or not name or not key:
            ap.error("--group wants NAME:KEY")
        store.add_group(name, key)
    advertised = args.advertise or ("%s:%d" % (args.host, args.port))
    crt, key = ensure_certificate(args.tls_dir, args.host)
    ctx = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
    ctx.load_cert_chain(crt, key)
    platform = Platform(store, advertised)

    async def run():
        server = await asyncio.start_server(make_handler(platform), args.host, args.port, ssl=ctx,
                                            limit=1024 * 1024)
        LOG.info("storage platform stand-in on https://%s:%d/api (advertised %s), data %s, groups %s",
                 args.host, args.port, advertised, store.root, sorted(store.groups()))
        async with server:
            await server.serve_forever()

    try:
        asyncio.run(run())
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
