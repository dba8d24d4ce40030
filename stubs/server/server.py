#!/usr/bin/env python3
"""Stand-in for the PrivoNix back end, for local runs and tests only (the real server cannot be had).

One process, Python 3 standard library only. It keeps its data in memory, seeded from data.json
beside this file, and computes every reply from the request and that data. It serves:

  POST /CytelixApp/Offer, /CytelixApp/Query, /CytelixApp/Upload
       SOAP 1.1 for the app's Salesforce.java through the stand-in client
       stubs/com/sforce/android/soap/partner/Sforce.java. Request body: <METHOD> with one child
       element per property. Reply: <METHODResponse><result>, holding text (a number, an Id or
       JSON) or <records> elements whose children are the fields of one record.
  GET  /CytelixApp/Find?keys=&apps=&lang=&func=1..7&...   the JSON find service (JsonClient)
  GET  /CytelixApp/Loc?keys=&co=&input=                   place search (JsonClient.GetLoc)
  GET  /images/<name>                                     the images that the data names, as
                                                          small PNGs made at start
  GET  /html/<name>                                       the app's asset pages (terms_url,
                                                          privacy_link) for its web view
  GET  /offer/<name>                                      a plain page for each offer whose
                                                          URL__c (Website) points here

Start: python3 stubs/server/server.py [port]    (or env PRIVONIX_SERVER_PORT; default 8765).
If stubs/server/beacon_api.py exists, its start() runs in a thread as well.
"""

import datetime
import json
import math
import os
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit
from xml.etree import ElementTree
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    DATA = json.load(f)

ENDPOINT_KEYS = DATA['keys']['endpoint_keys']
JSON_KEY = DATA['keys']['json_key']
SOAP_ENV = 'http://schemas.xmlsoap.org/soap/envelope/'
DEFAULT_NS = 'http://cytelix.com'
LOCK = threading.Lock()

# Records the app writes or reads back, by type. Ids: 3-character prefix, 12 digits, "AAA".
PREFIX = {'Customer__c': 'a08', 'ParticipatingUser__c': 'a09', 'QRCodesUsage__c': 'a0a',
          'WaitMsg__c': 'a0b', 'CustExtra__c': 'a0c', 'Location__c': 'a0d',
          'WaitingOffer__c': 'a0e', 'Log__c': 'a0j', 'Share__c': 'a0k'}
DB = {t: {} for t in PREFIX}
_counter = [1000]


class Fault(Exception):
    pass


def new_id(rtype):
    _counter[0] += 1
    return '%s%012dAAA' % (PREFIX[rtype], _counter[0])


def now_text():
    return datetime.datetime.now(datetime.timezone.utc).strftime('%Y-%m-%dT%H:%M:%S.000Z')


def same_id(a, b):
    # The app may hold a 15-character id or its 18-character form.
    return bool(a) and bool(b) and a[:15] == b[:15]


def in_apps(rec, apps):
    return not apps or apps in rec.get('Apps__c', '').split(';')


def insert(rtype, fields):
    rec = dict(fields)
    rec['Id'] = new_id(rtype)
    DB[rtype][rec['Id']] = rec
    return rec


def find_customer(email, apps=None):
    for c in DB['Customer__c'].values():
        if email and c.get('Email__c', '') == email and in_apps(c, apps):
            return c
    return None


def take_device(cust):
    """A device belongs to one customer: the customer now bound to cust's udid takes it off any other."""
    for c in DB['Customer__c'].values():
        if c is not cust and cust.get('udid__c') and c.get('udid__c') == cust['udid__c']:
            c['udid__c'] = ''


def customer_by_id(cid):
    for c in DB['Customer__c'].values():
        if same_id(c['Id'], cid):
            return c
    return None


def new_customer(fields):
    """Creates a customer with Enabled__c true and gives it the welcome messages and waiting
    offers that data.json names for its apps."""
    cust = insert('Customer__c', dict({'Enabled__c': 'true'}, **fields))
    take_device(cust)
    seed = DATA['new_customer']
    for m in seed['messages']:
        if in_apps(m, cust.get('Apps__c')):
            msg = {k: v for k, v in m.items() if k != 'Apps__c'}
            msg.update({'Customer__c': cust['Id'], 'Status__c': '0', 'CreatedDate': now_text()})
            insert('WaitMsg__c', msg)
    for w in seed['waiting_offers']:
        if in_apps(w, cust.get('Apps__c')):
            insert('WaitingOffer__c', {'Customer__c': cust['Id'], 'Offer__c': w['Offer__c']})
    return cust


def owned(rtype, customer_id):
    return [r for r in DB[rtype].values() if same_id(r.get('Customer__c'), customer_id)]


# ---- offers, codes, outlets -------------------------------------------------------------------

def offer_by_id(oid):
    for o in DATA['offers']:
        if same_id(o['ID'], oid):
            return o
    return None


def offer_ids(text):
    return [x for x in (text or '').split('|') if x]


def is_live(offer):
    now = now_text()
    return offer.get('ValidFrom__c', '') <= now <= (offer.get('ValidTo__c') or '9999')


def visible(offer, apps, region):
    return in_apps(offer, apps) and (not region or offer.get('Region__c') in ('', None, region)) \
        and is_live(offer)


def code_by_id(cid):
    for q in DATA['qrcodes']:
        if same_id(q['Id'], cid):
            return q
    return None


def code_offers(code):
    """The offers a QR code is good for: its own offer and those linked by participating codes."""
    ids = [code['Offer__c']]
    ids += [p['Offer__c'] for p in DATA['participatingCodes'] if same_id(p['QRCode__c'], code['Id'])]
    return ids


def distance_km(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lng2 - lng1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 6371.0 * 2 * math.asin(math.sqrt(a))


def to_float(text):
    try:
        return float(text)
    except (TypeError, ValueError):
        return None


def outlets_near(offer_id, lat, lng):
    """The offer's outlets as JSON rows, nearest first, each with Distance in km (when the
    position is known) and a one-line Address."""
    rows = []
    for o in DATA['outlets']:
        if not any(same_id(x, offer_id) for x in o['Offers']):
            continue
        row = {k: v for k, v in o.items() if k != 'Offers'}
        row['Address'] = ', '.join(x for x in (o['Address1'], o['Address2'], o['Suburb'],
                                               o['State'] + ' ' + o['Postcode']) if x.strip())
        if lat is not None and lng is not None:
            row['_km'] = distance_km(lat, lng, float(o['Lat']), float(o['Lng']))
            row['Distance'] = '%.2f' % row['_km']
        rows.append(row)
    rows.sort(key=lambda r: r.get('_km', 0))
    for r in rows:
        r.pop('_km', None)
    return rows


def offer_row(o):
    """An offer as a list row (findOffer, getOfferByQRCode), keyed by Id."""
    row = {k: o.get(k, '') for k in ('Name', 'OfferType__c', 'OfferIcon__c', 'OfferByline__c',
                                      'ColourScheme__c', 'Tag__c')}
    row['Id'] = o['ID']
    return row


def offer_bundle(ids):
    """The offer, offerLang, offerSurvey and offerInv lists for the given offer ids."""
    offers = [o for o in DATA['offers'] if any(same_id(o['ID'], i) for i in ids)]
    keep = [o['ID'] for o in offers]
    return {
        'offer': offers,
        'offerLang': [x for x in DATA['offerLang'] if x['Offer__c'] in keep],
        'offerSurvey': [x for x in DATA['offerSurvey'] if x['Offer'] in keep],
        'offerInv': [x for x in DATA['offerInv'] if x['Offer__c'] in keep],
    }


def pre_loads(apps, region):
    return [p for p in DATA['pre_load'] if in_apps(p, apps) and p['Region__c'] in ('', region)]


# ---- SOAP methods -----------------------------------------------------------------------------
# Each takes the request properties and returns ('text', str) or ('records', [(type, dict)]).

def records(rtype, rows, hide=()):
    return 'records', [(rtype, {k: v for k, v in r.items() if k not in hide}) for r in rows]


def m_getConfig(p):
    return records('Config__c', DATA['config'])


def m_getOfferById(p):
    o = offer_by_id(p.get('offerId'))
    return 'records', ([('Offer__c', dict({k: v for k, v in o.items() if k != 'ID'}, Id=o['ID']))]
                       if o else [])


def m_getQRcodeByOfferJson(p):
    ids = offer_ids(p.get('offers'))
    out = []
    for q in DATA['qrcodes']:
        if any(same_id(o, i) for o in code_offers(q) for i in ids):
            out.append(dict(q, QRCode__c=q['Id']))
    return 'text', json.dumps({'records': out})


def m_getParticipatingCodeByOfferJson(p):
    ids = offer_ids(p.get('offers'))
    out = [c for c in DATA['participatingCodes'] if any(same_id(c['Offer__c'], i) for i in ids)]
    return 'text', json.dumps({'records': out})


def m_validQRCodeByQRCode(p):
    """1 valid; 10 unknown code; 11 code not for this offer; 12 not valid yet; 13 expired;
    14 the code does not allow this action (Validate or Redeem)."""
    code = code_by_id(p.get('QRCodeId'))
    if code is None:
        return 'text', '10'
    if not any(same_id(o, p.get('OfferId')) for o in code_offers(code)):
        return 'text', '11'
    today = datetime.date.today().isoformat()
    if code.get('ValidFrom__c') and code['ValidFrom__c'][:10] > today:
        return 'text', '12'
    if code.get('ValidTo__c') and code['ValidTo__c'][:10] < today:
        return 'text', '13'
    if code.get('Type__c', '').lower() not in ('all', (p.get('Action') or '').lower()):
        return 'text', '14'
    return 'text', '1'


def m_uploadLog(p):
    rec = insert('Log__c', {k: p.get(k, '') for k in ('platform', 'version', 'customers', 'logs')})
    return 'text', rec['Id']


def m_getWine(p):
    lang = p.get('lang') or 'EN'
    out = []
    for wid in offer_ids(p.get('windId')):
        same = [w for w in DATA['wines'] if w['ExRef1'] == wid]
        pick = [w for w in same if w['Language'] == lang] or [w for w in same if w['Language'] == 'EN']
        out += pick[:1]
    return 'text', json.dumps({'wind': out})


def m_getParticipatingUser(p):
    return records('ParticipatingUser__c', owned('ParticipatingUser__c', p.get('customerId')))


def m_getWaitingOffer(p):
    return records('WaitingOffer__c', owned('WaitingOffer__c', p.get('customerId')))


def m_deleteWaitingOffer(p):
    for w in owned('WaitingOffer__c', p.get('customerId')):
        if same_id(w['Offer__c'], p.get('offerId')):
            del DB['WaitingOffer__c'][w['Id']]
    return 'records', []


def m_getMessageXml(p):
    rows = [m for m in owned('WaitMsg__c', p.get('customerId')) if m.get('Status__c') != '2']
    return records('WaitMsg__c', rows)


def m_getCustomerEligibility(p):
    """"0" eligible, "1" not eligible (the customer's Eligible__c is "false"), "2" no customer
    with that e-mail and password."""
    c = find_customer(p.get('email'))
    if c is None or c.get('Password__c') != p.get('password'):
        return 'text', '2'
    return 'text', '1' if c.get('Eligible__c') == 'false' else '0'


def m_getCustomer(p):
    rows = [c for c in DB['Customer__c'].values() if c.get('udid__c') == p.get('udid')]
    rows.sort(key=lambda c: c['Id'], reverse=True)
    return records('Customer__c', rows, hide=('Password__c',))


def m_getCustExtra(p):
    return records('CustExtra__c', owned('CustExtra__c', p.get('userId')))


def m_getOfferInv(p):
    return records('OfferInv__c', DATA['offerInv'])


def m_checkEmail(p):
    return 'text', '1' if find_customer(p.get('email'), p.get('apps')) else '0'


def m_updateMessageStatus(p):
    for m in owned('WaitMsg__c', p.get('customerId')):
        if same_id(m['Id'], p.get('messageId')):
            m['Status__c'] = p.get('status', '')
            return 'text', '1'
    return 'text', '0'


def m_getOffersPreLoad(p):
    rows = [{'Offer__c': x['Offer'], 'Stamps__c': x['Stamps'], 'Redeems__c': x['Redeems'],
             'QRCode__c': x['QRCode'], 'Message__c': x['Message']}
            for x in pre_loads(p.get('apps'), p.get('region'))]
    return records('PreLoad__c', rows)


def m_reset(p):
    c = find_customer(p.get('email'), p.get('apps'))
    if c is None:
        return 'text', '0'
    print('reset: a new password would be e-mailed to %s' % c['Email__c'], file=sys.stderr)
    return 'text', '1'


def m_login(p):
    """0 ok; 1 unknown e-mail or wrong password (not checked for a Facebook login); 2 the account
    is bound to another device, unless update is "1", which binds it to this one."""
    c = find_customer(p.get('email'), p.get('apps'))
    if c is None:
        return 'text', '1'
    if p.get('facebook') != '1' and c.get('Password__c') != p.get('password'):
        return 'text', '1'
    if c.get('udid__c') and c['udid__c'] != p.get('udid'):
        if p.get('update') != '1':
            return 'text', '2'
    c['udid__c'] = p.get('udid', '')
    take_device(c)
    return 'text', '0'


def m_signup(p):
    if find_customer(p.get('email')):
        return 'text', '0'
    new_customer({'Email__c': p.get('email', ''), 'Password__c': p.get('password', ''),
                  'udid__c': p.get('udid', '')})
    return 'text', '1'


def signup_json(p, check_bin):
    reply = {'check_email': '0', 'check_bin': '0', 'offer': {}, 'pre_load': []}
    if find_customer(p.get('email'), p.get('apps')):
        reply['check_email'] = '1'
        return 'text', json.dumps(reply)
    if check_bin and p.get('bin') not in DATA['citibank_bins']:
        reply['check_bin'] = '1'
        return 'text', json.dumps(reply)
    fields = {'Email__c': p.get('email', ''), 'Password__c': p.get('password', ''),
              'udid__c': p.get('udid', ''), 'Apps__c': p.get('apps', ''),
              'Region__c': p.get('region', ''), 'AppVersion__c': p.get('AppVersion', '')}
    if check_bin:
        fields['BIN__c'] = p.get('bin', '')
    new_customer(fields)
    loads = pre_loads(p.get('apps'), p.get('region'))
    reply['offer'] = offer_bundle([x['Offer'] for x in loads])
    reply['pre_load'] = loads
    return 'text', json.dumps(reply)


def m_signup3(p):
    return signup_json(p, False)


def m_signupCitibank(p):
    return signup_json(p, True)


def m_shareFriend(p):
    """0 shared; 1 unknown customer; 2 the friend already has an account."""
    if customer_by_id(p.get('customerId')) is None:
        return 'text', '1'
    if find_customer(p.get('email'), p.get('app')):
        return 'text', '2'
    insert('Share__c', {'Customer__c': p.get('customerId'), 'Email__c': p.get('email', ''),
                        'Apps__c': p.get('app', '')})
    return 'text', '0'


def parse_objects(xml_text):
    """The objs XML of Salesforce.parseObject: <m:TYPE><m:sObjects xsi:type="sobj:TYPE">
    <sobj:FIELD>value</sobj:FIELD>...</m:sObjects></m:TYPE>, one or more."""
    root = ElementTree.fromstring('<objs xmlns:m="urn:m" xmlns:sobj="urn:sobj">%s</objs>' % xml_text)
    out = []
    for holder in root:
        for obj in holder:
            out.append((local(holder.tag), {local(f.tag): f.text or '' for f in obj}))
    return out


def natural_match(rtype, fields):
    """The stored record that an upload without Id stands for, matched the way the app itself
    matches records: a customer by e-mail (or device when it has none) and apps, a
    participation by customer, offer and IDX, a customer extra by customer and IDX."""
    for r in DB[rtype].values():
        if rtype == 'Customer__c':
            key = 'Email__c' if fields.get('Email__c') else 'udid__c'
            if fields.get(key) and r.get(key, '') == fields[key] \
                    and r.get('Apps__c', '') == fields.get('Apps__c', ''):
                return r
        elif rtype == 'ParticipatingUser__c':
            if same_id(r.get('Customer__c'), fields.get('Customer__c')) \
                    and same_id(r.get('Offer__c'), fields.get('Offer__c')) \
                    and r.get('IDX__c', '') == fields.get('IDX__c', ''):
                return r
        elif rtype == 'CustExtra__c':
            if same_id(r.get('Customer__c'), fields.get('Customer__c')) \
                    and r.get('IDX__c', '') == fields.get('IDX__c', ''):
                return r
    return None


def m_updateObject(p):
    """Inserts each object, or updates it by Id (or by natural_match); replies with the Ids."""
    ids = []
    for rtype, fields in parse_objects(p.get('objs', '')):
        if rtype not in DB or rtype in ('Log__c', 'Share__c'):
            raise Fault('updateObject: unknown type %s' % rtype)
        rid = fields.pop('Id', '') or fields.pop('ID', '')
        if rid:
            rec = next((r for r in DB[rtype].values() if same_id(r['Id'], rid)), None)
            if rec is None:
                raise Fault('updateObject: no %s with Id %s' % (rtype, rid))
        else:
            rec = natural_match(rtype, fields)
        if rec is None:
            rec = new_customer(fields) if rtype == 'Customer__c' else insert(rtype, fields)
        else:
            rec.update(fields)
            if rtype == 'Customer__c':
                take_device(rec)
        ids.append(rec['Id'])
    return 'text', ','.join(ids)


def m_saveProfile(p):
    """check_email "1": the new e-mail belongs to another customer; check_bin "1": a Citibank
    BIN that data.json does not list. Otherwise the profile's fields are stored."""
    objs = parse_objects(p.get('profile', ''))
    if not objs:
        raise Fault('saveProfile: no profile')
    fields = objs[0][1]
    cust = customer_by_id(fields.get('Id')) or next(
        (c for c in DB['Customer__c'].values() if fields.get('udid__c') and
         c.get('udid__c') == fields['udid__c']), None)
    if cust is None:
        raise Fault('saveProfile: unknown customer')
    reply = {'check_email': '0', 'check_bin': '0'}
    email = p.get('email')
    other = find_customer(email, p.get('apps')) if email else None
    if other is not None and other['Id'] != cust['Id']:
        reply['check_email'] = '1'
    elif p.get('apps') == 'Citibank' and p.get('binNum') not in DATA['citibank_bins']:
        reply['check_bin'] = '1'
    else:
        fields.pop('Id', None)
        cust.update(fields)
        if email:
            cust['Email__c'] = email
    return 'text', json.dumps(reply)


OFFER_ENDPOINT = '/CytelixApp/Offer'
QUERY_ENDPOINT = '/CytelixApp/Query'
UPLOAD_ENDPOINT = '/CytelixApp/Upload'
SOAP_METHODS = {
    OFFER_ENDPOINT: {'getConfig', 'getOfferById', 'getQRcodeByOfferJson',
                     'getParticipatingCodeByOfferJson', 'validQRCodeByQRCode', 'uploadLog',
                     'getWine'},
    QUERY_ENDPOINT: {'getParticipatingUser', 'getWaitingOffer', 'deleteWaitingOffer',
                     'getMessageXml', 'getCustomerEligibility', 'getCustomer', 'getCustExtra',
                     'getOfferInv', 'checkEmail', 'updateMessageStatus', 'getOffersPreLoad',
                     'reset', 'login', 'signup', 'signup3', 'signupCitibank', 'shareFriend',
                     'saveProfile'},
    UPLOAD_ENDPOINT: {'updateObject'},
}


def local(tag):
    return tag.rsplit('}', 1)[-1].rsplit(':', 1)[-1]


def soap(path, body):
    """Returns (HTTP status, reply envelope)."""
    ns = DEFAULT_NS
    method = 'Fault'
    try:
        root = ElementTree.fromstring(body)
        soap_body = next(c for c in root if local(c.tag) == 'Body')
        call = soap_body[0]
        method = local(call.tag)
        if call.tag.startswith('{'):
            ns = call.tag[1:].split('}')[0]
        props = {local(c.tag): c.text or '' for c in call}
        if method not in SOAP_METHODS.get(path, ()):
            raise Fault('no method %s at %s' % (method, path))
        if props.get('keys') != ENDPOINT_KEYS:
            raise Fault('invalid keys')
        kind, value = globals()['m_' + method](props)
    except Fault as e:
        return 500, fault(str(e))
    except (ElementTree.ParseError, StopIteration, IndexError) as e:
        return 500, fault('bad request: %s' % e)
    if kind == 'text':
        result = escape(value)
    else:
        parts = ['<m:size>%d</m:size>' % len(value)]
        for rtype, rec in value:
            parts.append('<m:records><sobj:type>%s</sobj:type>' % rtype)
            parts += ['<sobj:%s>%s</sobj:%s>' % (k, escape(str(v)), k) for k, v in rec.items()]
            parts.append('</m:records>')
        result = ''.join(parts)
    return 200, ('<?xml version="1.0" encoding="UTF-8"?><soapenv:Envelope xmlns:soapenv="%s" '
                 'xmlns:m="%s" xmlns:sobj="urn:sobject.cytelix.com"><soapenv:Body>'
                 '<m:%sResponse><m:result>%s</m:result></m:%sResponse></soapenv:Body>'
                 '</soapenv:Envelope>' % (SOAP_ENV, escape(ns, {'"': '&quot;'}), method, result,
                                          method))


def fault(text):
    return ('<?xml version="1.0" encoding="UTF-8"?><soapenv:Envelope xmlns:soapenv="%s">'
            '<soapenv:Body><soapenv:Fault><faultcode>soapenv:Client</faultcode>'
            '<faultstring>%s</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>'
            % (SOAP_ENV, escape(text)))


# ---- JSON find service (JsonClient funcs 1-7) and place search --------------------------------

def visible_offers(q):
    return [o for o in DATA['offers'] if visible(o, q.get('apps'), q.get('region'))]


def f_getGrp(q):
    live = {o['ID'] for o in visible_offers(q)}
    grps = {t['Grp'] for t in DATA['tags'] if live.intersection(t['Offers'])}
    return {'results': [g for g in DATA['groups'] if g['ID'] in grps]}


def f_getTag(q):
    live = {o['ID'] for o in visible_offers(q)}
    out = []
    for t in DATA['tags']:
        if q.get('grp') and t['Grp'] != q['grp']:
            continue
        if q.get('region_match') == '1' and not live.intersection(t['Offers']):
            continue
        out.append({'ID': t['ID'], 'Name': t['Name'], 'Grp': t['Grp']})
    return {'results': out}


def f_findOffer(q):
    """Live offers of apps and region, filtered by tag ids ("a|b"), group, featured and name
    text; Distance (km) to the nearest outlet from city_lat/city_lng or lat/lng; radius in km,
    0 or less for no limit; sorted by distance or name; pages of 25 from offset."""
    tags = offer_ids(q.get('tag'))
    lat = to_float(q.get('city_lat')) if q.get('city_lat') else to_float(q.get('lat'))
    lng = to_float(q.get('city_lng')) if q.get('city_lng') else to_float(q.get('lng'))
    radius = to_float(q.get('radius')) or 0
    names = (q.get('names') or '').lower()
    rows = []
    for o in visible_offers(q):
        if tags and not any(o['ID'] in t['Offers'] for t in DATA['tags'] if t['ID'] in tags):
            continue
        if q.get('grp') and not any(o['ID'] in t['Offers'] for t in DATA['tags']
                                    if t['Grp'] == q['grp']):
            continue
        if q.get('featured') == '1' and o.get('Featured__c') != '1':
            continue
        if names and names not in o['Name'].lower():
            continue
        row = offer_row(o)
        near = outlets_near(o['ID'], lat, lng)
        km = None
        if near and 'Distance' in near[0]:
            km = float(near[0]['Distance'])
            row['Distance'] = near[0]['Distance']
            row['Suburb__c'] = near[0]['Suburb']
        if radius > 0 and (km is None or km > radius):
            continue
        rows.append((km, row))
    if q.get('sortby') == 'distance':
        rows.sort(key=lambda r: (r[0] is None, r[0] or 0))
    else:
        rows.sort(key=lambda r: r[1]['Name'])
    offset = int(to_float(q.get('offset')) or 0)
    return {'offset': offset, 'total': len(rows),
            'results': [r for _, r in rows[offset:offset + 25]]}


def f_getOfferLang(q):
    """The listed offers ("a|b"), plus every live Member offer when member is "1"."""
    ids = offer_ids(q.get('offers'))
    if q.get('member') == '1':
        ids += [o['ID'] for o in visible_offers(q) if o.get('OfferType__c') == 'Member']
    return offer_bundle(ids)


def f_getOfferLocation(q):
    rows = outlets_near(q.get('offerId'), to_float(q.get('lat')), to_float(q.get('lng')))
    if q.get('one') == '1':
        rows = rows[:1]
    return {'offset': 0, 'total': len(rows), 'results': rows}


def f_getOfferByQRCode(q):
    code = code_by_id(q.get('qrcode'))
    ids = code_offers(code) if code else []
    rows = [offer_row(o) for o in visible_offers(q) if any(same_id(o['ID'], i) for i in ids)]
    return {'offset': 0, 'total': len(rows), 'results': rows}


def f_getOutletNote(q):
    rows = [{'Id': o['Id'], 'Name': o['Name'], 'Notes': o['Notes']}
            for o in DATA['outlets'] if same_id(o['Id'], q.get('outlet'))]
    return {'results': rows}


FUNCS = {'1': f_getGrp, '2': f_getTag, '3': f_findOffer, '4': f_getOfferLang,
         '5': f_getOfferLocation, '6': f_getOfferByQRCode, '7': f_getOutletNote}


def places(q):
    text = (q.get('input') or '').lower()
    return [{'description': p['description'], 'location': {'lat': p['lat'], 'lng': p['lng']}}
            for p in DATA['places']
            if p['co'].lower() == (q.get('co') or '').lower() and text in p['description'].lower()]


# ---- images -----------------------------------------------------------------------------------

def png(rgb, size=48):
    """A size x size PNG filled with rgb and framed in a darker shade."""
    dark = bytes(c // 2 for c in rgb)
    fill = bytes(rgb)
    rows = []
    for y in range(size):
        edge = y < 3 or y >= size - 3
        row = b''.join(dark if edge or x < 3 or x >= size - 3 else fill for x in range(size))
        rows.append(b'\x00' + row)

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b''))


IMAGES = {name: png(rgb) for name, rgb in DATA['images'].items()}


# ---- HTTP -------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):

    def reply(self, status, body, ctype):
        data = body if isinstance(body, bytes) else body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        with LOCK:
            status, text = soap(urlsplit(self.path).path, body)
        self.reply(status, text, 'text/xml; charset=utf-8')

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if url.path.startswith('/images/'):
            image = IMAGES.get(unquote_plus(url.path[len('/images/'):]))
            if image is None:
                self.reply(404, 'no such image', 'text/plain')
            else:
                self.reply(200, image, 'image/png')
            return
        if url.path.startswith('/html/'):
            page = os.path.join(HERE, '..', '..', 'src', 'main', 'assets', 'html',
                                os.path.basename(url.path))
            if os.path.isfile(page):
                with open(page, 'rb') as f:
                    self.reply(200, f.read(), 'text/html; charset=utf-8')
            else:
                self.reply(404, 'no such page', 'text/plain')
            return
        if url.path.startswith('/offer/'):
            offer = next((o for o in DATA['offers'] if urlsplit(o.get('URL__c', '')).path == url.path), None)
            if offer is None:
                self.reply(404, 'no such offer page', 'text/plain')
            else:
                self.reply(200, '<html><body><h1>%s</h1><p>%s</p></body></html>' % (
                    escape(offer['Name']), escape(offer.get('OfferByline__c', ''))), 'text/html; charset=utf-8')
            return
        if url.path not in ('/CytelixApp/Find', '/CytelixApp/Loc'):
            self.reply(404, 'not found', 'text/plain')
            return
        if q.get('keys') != JSON_KEY:
            self.reply(403, 'invalid keys', 'text/plain')
            return
        with LOCK:
            if url.path == '/CytelixApp/Loc':
                result = places(q)
            elif q.get('func') in FUNCS:
                result = FUNCS[q['func']](q)
            else:
                self.reply(400, 'unknown func', 'text/plain')
                return
        self.reply(200, json.dumps(result), 'application/json; charset=utf-8')


def seed():
    for c in DATA['customers']:
        cust = new_customer({k: v for k, v in c.items() if k != 'Id'})
        # keep the seeded Id so that seeded participations point at it
        del DB['Customer__c'][cust['Id']]
        for t in ('WaitMsg__c', 'WaitingOffer__c'):
            for r in owned(t, cust['Id']):
                r['Customer__c'] = c['Id']
        cust['Id'] = c['Id']
        DB['Customer__c'][c['Id']] = cust
    for r in DATA['participatingUsers']:
        DB['ParticipatingUser__c'][r['Id']] = dict(r)


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get('PRIVONIX_SERVER_PORT', 8765))
    seed()
    try:
        import beacon_api
        threading.Thread(target=beacon_api.start, daemon=True).start()
    except ImportError:
        pass
    # The app loads each image in a thread of its own: a deep listen queue keeps bursts from being refused.
    ThreadingHTTPServer.request_queue_size = 128
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('PrivoNix stand-in server on http://127.0.0.1:%d' % port, file=sys.stderr)
    server.serve_forever()


if __name__ == '__main__':
    main()
