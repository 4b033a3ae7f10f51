#!/usr/bin/env python3
"""Stand-in for the story server, which can't be had here (see README).

POST /admin/api/get_stories with multipart fields `search` and `pageno` answers
{"ismore": "Y"|"N", "stories": [...]} with the stories of stories.json whose title or
description holds the search text, any case, PAGE_SIZE to a page, pages counted from 1.
GET /admin/uploads/story<id>.png and story<id>_hd.png serve each story's normal and
high-res picture: plain PNGs in the story's two colours.
"""
import json
import os
import re
import struct
import sys
import zlib
from email.parser import BytesParser
from email.policy import default
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PAGE_SIZE = 3
HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'stories.json'), encoding='utf-8') as f:
    STORIES = json.load(f)


def png(size, color):
    """A size x size PNG of one solid colour given as #RRGGBB."""
    rgb = bytes.fromhex(color.lstrip('#'))
    raw = (b'\0' + rgb * size) * size

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def page_of_stories(search, page):
    text = search.lower()
    found = [s for s in STORIES if text in s['title'].lower() or text in s['description'].lower()]
    start = (max(page, 1) - 1) * PAGE_SIZE
    stories = [{'story_id': s['story_id'], 'title': s['title'], 'description': s['description'],
                'url_fanpage': s['url_fanpage'], 'cover': s['cover'],
                'image': 'story%s.png' % s['story_id'], 'high_res': 'story%s_hd.png' % s['story_id']}
               for s in found[start:start + PAGE_SIZE]]
    return {'ismore': 'Y' if len(found) > start + PAGE_SIZE else 'N', 'stories': stories}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, ctype, body):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if self.path != '/admin/api/get_stories':
            return self.send(404, 'text/plain', b'not found')
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        form = BytesParser(policy=default).parsebytes(
            b'Content-Type: ' + self.headers.get('Content-Type', '').encode() + b'\r\n\r\n' + body)
        fields = {part.get_param('name', header='content-disposition'): part.get_content()
                  for part in form.iter_parts()} if form.is_multipart() else {}
        try:
            page = int(fields.get('pageno', '1'))
        except ValueError:
            return self.send(400, 'text/plain', b'bad pageno')
        reply = page_of_stories(fields.get('search', ''), page)
        self.send(200, 'application/json', json.dumps(reply).encode())

    def do_GET(self):
        m = re.fullmatch(r'/admin/uploads/story(\w+?)(_hd)?\.png', self.path)
        story = m and next((s for s in STORIES if s['story_id'] == m.group(1)), None)
        if not story:
            return self.send(404, 'text/plain', b'not found')
        self.send(200, 'image/png', png(128, story['hd_color']) if m.group(2) else png(64, story['color']))


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
