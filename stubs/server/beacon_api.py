#!/usr/bin/env python3
"""Stand-in for the beacon API of the ValteNor beacon SDK (com.valtenor.sdk), for local runs and
tests only (the real API cannot be had). Python 3 standard library only.

Serves HTTPS on 127.0.0.1:8766 (env BEACON_API_PORT), JSON in and out, from beacon_data.json
beside this file. Every request must carry the SDK's header
    Authorization: ValteNor <base64(app token)>
with the token of an app of the data (the app's string resource valtenor_key); otherwise 401.
Replies hold only the data of that app's team:

  GET apps/verify                         the app of the token
  GET sites                               all sites
  GET sites/<id>                          one site (ID, name, team, position, customValues)
  GET sites/<id>/categories               the site's categories
  GET sites/<id>/beacons                  the site's beacons
  GET beacons                             all beacons
  GET beacons/nearby?iBeaconKey=U:M:m     the beacons of the site of the beacon with iBeacon UUID
     or ?bluetoothAddress=A               U, major M, minor m (or that address); [] if none
  GET beacons/<id>                        one beacon
  GET categories/<id>                     one category
  GET teams/<team>/categories/<id>/insights  the category's insights (its ID only)
  PUT categories/<id>                     the category with the body's fields
  POST categories                         a new category of the body's fields, with an ID
Writes are answered but not kept, so runs side by side see the same data.

The TLS key and certificate come from make_cert.sh (run here when they are missing) in
target/beacon-cert of the checkout (env BEACON_CERT_DIR).

Start: python3 stubs/server/beacon_api.py, or start() from server.py.
"""

import base64
import json
import os
import ssl
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))

with open(os.path.join(HERE, 'beacon_data.json'), encoding='utf-8') as f:
    DATA = json.load(f)


def site_json(site):
    """A site as the API gives it; its categories have their own route."""
    return {k: v for k, v in site.items() if k != 'categories'}


def find(items, item_id, team):
    for item in items:
        if item['id'] == item_id and item['teamID'] == team:
            return item
    return None


def find_category(sites, category_id):
    for site in sites:
        for category in site.get('categories', []):
            if category['id'] == category_id:
                return category
    return None


def ibeacon_key(beacon):
    return '%s:%d:%d' % (beacon['proximityUUIDString'].upper(), beacon['major'], beacon['minor'])


class Handler(BaseHTTPRequestHandler):

    def app(self):
        """The app whose token the Authorization header carries, or None."""
        header = self.headers.get('Authorization', '')
        if not header.startswith('ValteNor '):
            return None
        try:
            token = base64.b64decode(header[len('ValteNor '):], validate=True).decode('utf-8')
        except ValueError:
            return None
        for app in DATA['apps']:
            if app['token'] == token:
                return app
        return None

    def reply(self, code, body):
        data = json.dumps(body).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        app = self.app()
        if app is None:
            self.reply(401, {'error': 'unknown app token'})
            return
        team = app['teamID']
        url = urlsplit(self.path)
        parts = [p for p in url.path.split('/') if p]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        sites = [s for s in DATA['sites'] if s['teamID'] == team]
        beacons = [b for b in DATA['beacons'] if b['teamID'] == team]

        if parts == ['apps', 'verify']:
            self.reply(200, {k: v for k, v in app.items() if k != 'token'})
        elif parts == ['sites']:
            self.reply(200, [site_json(s) for s in sites])
        elif len(parts) >= 2 and parts[0] == 'sites':
            site = find(sites, parts[1], team)
            if site is None:
                self.reply(404, {'error': 'no site ' + parts[1]})
            elif len(parts) == 2:
                self.reply(200, site_json(site))
            elif parts[2:] == ['categories']:
                self.reply(200, site.get('categories', []))
            elif parts[2:] == ['beacons']:
                self.reply(200, [b for b in beacons if b['siteID'] == site['id']])
            else:
                self.reply(404, {'error': 'no route ' + url.path})
        elif parts == ['beacons']:
            self.reply(200, beacons)
        elif parts == ['beacons', 'nearby']:
            key = query.get('iBeaconKey', '').upper()
            address = query.get('bluetoothAddress', '').upper()
            found = [b for b in beacons
                     if (key and ibeacon_key(b) == key) or (address and b.get('bluetoothAddress', '').upper() == address)]
            site_ids = {b['siteID'] for b in found}
            self.reply(200, [b for b in beacons if b['siteID'] in site_ids or b in found])
        elif len(parts) == 2 and parts[0] == 'beacons':
            beacon = find(beacons, parts[1], team)
            if beacon is None:
                self.reply(404, {'error': 'no beacon ' + parts[1]})
            else:
                self.reply(200, beacon)
        elif len(parts) == 2 and parts[0] == 'categories':
            for site in sites:
                for category in site.get('categories', []):
                    if category['id'] == parts[1]:
                        self.reply(200, category)
                        return
            self.reply(404, {'error': 'no category ' + parts[1]})
        elif len(parts) == 5 and parts[:3] == ['teams', team, 'categories'] and parts[4] == 'insights' \
                and find_category(sites, parts[3]) is not None:
            self.reply(200, {'categoryID': parts[3]})
        else:
            self.reply(404, {'error': 'no route ' + url.path})

    def do_PUT(self):
        self.write()

    def do_POST(self):
        self.write()

    def write(self):
        app = self.app()
        if app is None:
            self.reply(401, {'error': 'unknown app token'})
            return
        parts = [p for p in urlsplit(self.path).path.split('/') if p]
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8'))
        sites = [s for s in DATA['sites'] if s['teamID'] == app['teamID']]
        if self.command == 'PUT' and len(parts) == 2 and parts[0] == 'categories' \
                and find_category(sites, parts[1]) is not None:
            self.reply(200, dict(find_category(sites, parts[1]), **body))
        elif self.command == 'POST' and parts == ['categories']:
            self.reply(201, dict(body, id='cat-new'))
        else:
            self.reply(404, {'error': 'no route ' + self.path})

    def log_message(self, fmt, *args):
        sys.stderr.write('beacon_api: ' + (fmt % args) + '\n')


def start(port=None):
    """Serves until the process ends (server.py runs this in a thread)."""
    port = int(port or os.environ.get('BEACON_API_PORT', 8766))
    cert_dir = os.environ.get('BEACON_CERT_DIR', os.path.join(HERE, '..', '..', 'target', 'beacon-cert'))
    if not (os.path.exists(os.path.join(cert_dir, 'cert.pem')) and os.path.exists(os.path.join(cert_dir, 'key.pem'))):
        subprocess.run(['sh', os.path.join(HERE, 'make_cert.sh'), cert_dir], check=True, stdout=subprocess.DEVNULL)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(cert_dir, 'cert.pem'), os.path.join(cert_dir, 'key.pem'))
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print('Beacon API stand-in on https://127.0.0.1:%d' % port, file=sys.stderr)
    server.serve_forever()


if __name__ == '__main__':
    start(sys.argv[1] if len(sys.argv) > 1 else None)
