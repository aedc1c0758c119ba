#!/usr/bin/env python3
"""Stand-in for the shop's network receipt printer (a device that cannot be had here).

Listens on 127.0.0.1 (raw TCP, port 9100 by default, as the app's print code uses) and keeps each
receipt it receives as a text file, receipt-1.txt, receipt-2.txt, ... in the output folder: the
bytes as sent, decoded as Latin-1, with ESC/POS command sequences removed and other control bytes
other than line feeds dropped. One connection is one receipt.

Start:  python3 stubs/printer/printer.py [--port 9100] [--out DIR]
It prints "listening on 127.0.0.1:PORT" once ready.
"""
import argparse
import os
import re
import socketserver
import sys
import tempfile
import threading

# ESC @, ESC a n, ESC E n, ESC d n, ESC ! n, GS ! n, GS V m [n] and the like: the command byte and
# its argument bytes carry no text.
COMMANDS = re.compile(rb'\x1b[@]|\x1b[!-~][\x00-\xff]|\x1d[Vv][\x00-\xff]{1,2}|\x1d[!-~][\x00-\xff]')
CONTROL = re.compile(rb'[\x00-\x09\x0b-\x1f\x7f]')

lock = threading.Lock()
count = 0


def to_text(data):
    return CONTROL.sub(b'', COMMANDS.sub(b'', data)).decode('latin-1')


class Receipt(socketserver.StreamRequestHandler):
    def handle(self):
        global count
        data = self.rfile.read()
        if not data:
            return
        with lock:
            count += 1
            path = os.path.join(self.server.out, 'receipt-%d.txt' % count)
        with open(path, 'w', encoding='utf-8') as f:
            f.write(to_text(data))


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=9100)
    parser.add_argument('--out', default=None, help='folder for the receipts (default: a new temp dir)')
    args = parser.parse_args()
    out = args.out or tempfile.mkdtemp(prefix='receipts-')
    os.makedirs(out, exist_ok=True)
    server = Server(('127.0.0.1', args.port), Receipt)
    server.out = out
    print('listening on 127.0.0.1:%d' % server.server_address[1], flush=True)
    print('receipts go to %s' % out, file=sys.stderr, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
