#!/usr/bin/env python3
"""Stand-in for the tea-shop POS app's back end, which is not part of the project and cannot be had.

Written from the app's own request builders (api/JsonRequests.java), reply parsers (response/*.java)
and SQL (data/PosDataAccess.java, data/SyncWriter.java). Python 3 standard library only. Every answer
is computed from the data it holds (data.json at first start) and from what it has been sent since;
what it is sent is kept in <state dir>/state.json (and uploaded images under <state dir>/images).

Start:  python3 stubs/server/server.py [--port 8765] [--state DIR] [--data FILE] [--verbose]
        (port also from env TEATIME_PORT; --port 0 picks a free one; the state dir defaults to a
        new temp dir). It prints "listening on 127.0.0.1:PORT" once ready.

Contract:
- POST /<ENDPOINT>, e.g. POST /WS_AUTHENTICATE_USER; the body is the JsonRequests text as is (any
  Content-Type; form-encoded bodies are searched for a JSON value; WS_GET_STATUSLIST needs none).
  The request fields are read from the single root object ("request", "user", "orders", ...).
- Reply: HTTP 200, {"type": "$200-Success", "text": T}; T is a string: plain text, or the JSON
  text of the payload the parser re-reads. Failures: {"type": "$100-message"} (refused) or
  {"type": "$300-message"} (bad request). Unknown endpoints: 404.
- WS_SYNC_MASTERS answers {LastSyncTime, DBUrl}; GET /files/teatime.zip returns a zip holding one
  entry, teatime.sqlite, built fresh for the store of the last WS_SYNC_MASTERS call.
- WS_SAVE_PRODUCTIMAGE is multipart: part "Files" (image bytes) and part "saveprodimg" (JSON). The
  product's image becomes http://127.0.0.1:PORT/images/<file>, which GET serves.
- Endpoints: WS_AUTHENTICATE_USER, WS_SYNC_MASTERS, WS_PROGRESS_MASTERS, WS_SAVE_SALES, WS_GET_ALLBILLS,
  WS_GET_BILLDETAILS, WS_GET_REPORTS, WS_GET_GRNDETAILS, WS_GET_PRODUCT_BATCHES, WS_UPDATE_STOCK,
  WS_SAVE_INVENTORY, WS_SAVE_ITEM_INVENTORY, WS_GET_ALL_STORE_ORDERS, WS_SAVE_STORE_ORDER,
  WS_SAVE_STORE_ORDER_STATUS, WS_GET_STATUSLIST, WS_SAVE_PROMO, WS_UPDATE_PROMO, WS_SAVE_COMBO,
  WS_CREATE_UPDATE_PRODUCT, WS_VERSION_CHECK, WS_SAVE_USERCASH, WS_GET_STOREPRODUCTS,
  WS_SAVE_STOREPRODUCTS_STATUS, WS_SAVE_PRODUCT_PRICE, WS_SAVE_PRODUCTIMAGE.
"""
import argparse
import calendar
import datetime as dt
import email.parser
import email.policy
import io
import json
import os
import secrets
import sqlite3
import sys
import tempfile
import threading
import zipfile
from collections import defaultdict
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))

# Tables of the master file, as PosDataAccess and SyncWriter read and write them. Keys INTEGER,
# amounts NUMERIC, so the app's text-bound keys and numeric comparisons match.
SCHEMA = {
    "product": "product_id INTEGER, code TEXT, name TEXT, description TEXT, image TEXT, price NUMERIC, "
               "hsn_master_id INTEGER, hsn_code TEXT, tax_percent NUMERIC, cgst NUMERIC, sgst NUMERIC, "
               "igst NUMERIC, promo_id INTEGER, active TEXT, ctg_id INTEGER, cpp NUMERIC, is_combo TEXT, "
               "batch_no TEXT, items_per_pack INTEGER, rpp NUMERIC, item_code TEXT, stock NUMERIC, exp_date TEXT",
    "ctg": "ctg_id INTEGER, code TEXT, name TEXT, active TEXT",
    "hsn_master": "hsn_master_id INTEGER, code TEXT, name TEXT, active TEXT",
    "hsn_state_map": "hsn_state_map_id INTEGER, hsn_master_id INTEGER, state_id INTEGER, tax_percent NUMERIC, "
                     "cgst NUMERIC, sgst NUMERIC, igst NUMERIC, active TEXT",
    "state": "state_id INTEGER, code TEXT, name TEXT, active TEXT",
    "promo": "promo_id INTEGER, promo_name TEXT, promo_code TEXT, promo_disc NUMERIC, promo_max_disc NUMERIC, "
             "is_flat_off TEXT, elig_min_amount NUMERIC, elig_min_qty INTEGER, cart_min_qty INTEGER, "
             "cart_disc_qty INTEGER, is_bill_promo TEXT, expiry_date TEXT, active TEXT, Type_promo INTEGER, "
             "From_Date TEXT, To_Date TEXT, From_Time TEXT, To_Time TEXT, Specific_days TEXT, is_qty_off TEXT",
    "prod_promo": "prod_promo_id INTEGER, product_id INTEGER, promo_id INTEGER, Qty INTEGER, Sold_Qty INTEGER, "
                  "store_id INTEGER, Active TEXT, from_date TEXT, to_date TEXT, from_time TEXT, to_time TEXT, "
                  "days TEXT",
    "pytm_mode": "pymt_mod_id INTEGER, name TEXT, code TEXT",
    "item": "i_id INTEGER, name TEXT, instock NUMERIC, UOM TEXT, active TEXT",
    "prod_item": "pi_id INTEGER, product_id INTEGER, i_id INTEGER, qnty NUMERIC, active TEXT",
    "stock_adj_reason": "SARId INTEGER, Reason TEXT",
    "sale": "sale_id TEXT, bill_no TEXT, cust_name TEXT, cust_mob TEXT, total_price NUMERIC, total_tax NUMERIC, "
            "net_price NUMERIC, tot_item INTEGER, tot_qty INTEGER, tot_discount NUMERIC, pymt_type TEXT, "
            "pymt_no TEXT, given_cash NUMERIC, promo_id INTEGER, bill_date TEXT, bill_time TEXT, gender TEXT, "
            "grand_total NUMERIC",
    "sale_item": "sale_id TEXT, product_id INTEGER, price NUMERIC, tax NUMERIC, net_amount NUMERIC, "
                 "quantity INTEGER, net_amt NUMERIC, discount NUMERIC, bar_code TEXT, batch_no TEXT",
    "tmpproduct": "product_id INTEGER, units INTEGER, prev_qnty INTEGER",
    "android_metadata": "locale TEXT",
}


class Fail(Exception):
    """A refused request: answered as {"type": "<code>-<message>"}."""

    def __init__(self, message, code="$100"):
        super().__init__(message)
        self.code = code


def num(v, default=0.0):
    try:
        return float(str(v).strip())
    except (TypeError, ValueError):
        return default


def toint(v, default=0):
    try:
        return int(float(str(v).strip()))
    except (TypeError, ValueError):
        return default


def money(x):
    return "%.2f" % x


def plain(x):
    """2.5 -> "2.5", 5.0 -> "5": for rates and quantities."""
    return ("%.3f" % x).rstrip("0").rstrip(".") if x != int(x) else str(int(x))


def text(v):
    return "" if v is None else str(v)


def parse_dt(s):
    s = text(s).strip()
    for f in ("%d-%m-%Y %H:%M:%S", "%Y-%m-%d %H:%M:%S", "%d-%m-%Y %H:%M", "%Y-%m-%d %H:%M",
              "%d-%m-%Y", "%Y-%m-%d", "%d/%m/%Y %H:%M:%S", "%d/%m/%Y"):
        try:
            return dt.datetime.strptime(s, f)
        except ValueError:
            pass
    return None


def dmy(s):
    """Any date the app sends, as the app's own dd-MM-yyyy; unparseable text is kept as sent."""
    d = parse_dt(s)
    return d.strftime("%d-%m-%Y") if d else text(s).strip()


def yes(v, default="Y"):
    s = text(v).strip().upper()
    if not s:
        return default
    return "Y" if s in ("Y", "YES", "1", "TRUE", "ACTIVE") else "N"


def next_id(rows, key):
    return max([toint(r.get(key)) for r in rows] + [0]) + 1


def parse_body(raw):
    """The request's fields: the JSON body's single root object (or the body itself)."""
    body = raw.decode("utf-8", "replace").strip()
    if not body:
        return {}
    try:
        obj = json.loads(body)
    except ValueError:
        obj = None
        for values in parse_qs(body).values():
            try:
                obj = json.loads(values[0])
                break
            except ValueError:
                pass
        if obj is None:
            raise Fail("Invalid request", "$300")
    if isinstance(obj, dict) and len(obj) == 1 and isinstance(next(iter(obj.values())), dict):
        obj = next(iter(obj.values()))
    return obj if isinstance(obj, dict) else {}


class Backend:
    def __init__(self, data_file, state_dir):
        self.lock = threading.RLock()
        self.state_dir = state_dir
        self.state_file = os.path.join(state_dir, "state.json")
        os.makedirs(state_dir, exist_ok=True)
        with open(self.state_file if os.path.exists(self.state_file) else data_file, encoding="utf-8") as f:
            self.S = json.load(f)
        self.port = 0
        self.zip_store = self.S["stores"][0]

    def save(self):
        tmp = self.state_file + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.S, f, indent=1)
        os.replace(tmp, self.state_file)

    # ---- look-ups ----
    def find(self, table, key, value):
        return next((r for r in self.S[table] if toint(r.get(key)) == toint(value)), None)

    def store_for(self, q):
        """The store a request is about: its store_id, else its user's store, else the first."""
        s = self.find("stores", "store_id", q.get("store_id"))
        if s is None:
            u = self.find("users", "user_id", q.get("user_id"))
            s = self.find("stores", "store_id", u["store_id"]) if u else None
        return s or self.S["stores"][0]

    def product(self, pid):
        return self.find("products", "product_id", pid)

    def pname(self, pid):
        p = self.product(pid)
        return p["name"] if p else "Product %s" % pid

    def tax_map(self, hsn_id, state_id):
        return next((m for m in self.S["hsn_state_map"] if toint(m["hsn_master_id"]) == toint(hsn_id)
                     and toint(m["state_id"]) == toint(state_id) and m.get("active", "Y") == "Y"), None)

    def batches(self, store, pid):
        bs = [b for b in self.S["batches"] if b["store_id"] == store["store_id"] and b["product_id"] == toint(pid)]
        return sorted(bs, key=lambda b: (parse_dt(b.get("exp_date")) or dt.datetime.max, b["batch_id"]))

    def item_stock(self, store, iid):
        key = "%s:%s" % (store["store_id"], iid)
        if key not in self.S["item_stock"]:
            it = self.find("item", "i_id", iid)
            self.S["item_stock"][key] = num(it.get("instock")) if it else 0.0
        return self.S["item_stock"][key]

    def active_for(self, store, p):
        return self.S["store_product_status"].get("%s:%s" % (store["store_id"], p["product_id"]), p["active"])

    def sales(self, store):
        return [s for s in self.S["sales"] if s["store_id"] == store["store_id"]]

    def is_cash(self, pymt_type):
        t = text(pymt_type).strip().upper()
        m = next((m for m in self.S["pytm_mode"]
                  if t in (m["code"].upper(), m["name"].upper(), str(m["pymt_mod_id"]))), None)
        return (m["code"].upper() == "CASH") if m else ("CASH" in t)

    # ---- master data, shared by WS_PROGRESS_MASTERS and the zip ----
    def product_rows(self, store):
        rows, links = [], [l for l in self.prod_promos(store) if l["Active"] == "Y"]
        for p in self.S["products"]:
            h = self.find("hsn_master", "hsn_master_id", p.get("hsn_master_id")) or {}
            m = self.tax_map(p.get("hsn_master_id"), store["state_id"]) or {}
            link = next((l for l in links if l["product_id"] == p["product_id"]), None)
            bs = self.batches(store, p["product_id"])
            cur = next((b for b in bs if b["stock"] > 0), bs[-1] if bs else {})
            rows.append({
                "product_id": p["product_id"], "code": text(p.get("code")), "name": p["name"],
                "description": text(p.get("description")), "image": text(p.get("image")),
                "price": num(p.get("price")), "hsn_master_id": toint(p.get("hsn_master_id")),
                "hsn_code": text(h.get("code")), "tax_percent": num(m.get("tax_percent")),
                "cgst": num(m.get("cgst")), "sgst": num(m.get("sgst")), "igst": num(m.get("igst")),
                "promo_id": link["promo_id"] if link else toint(p.get("promo_id")),
                "active": self.active_for(store, p), "ctg_id": toint(p.get("ctg_id")), "cpp": num(p.get("cpp")),
                "is_combo": p.get("is_combo", "N"), "batch_no": text(cur.get("batch_no")),
                "items_per_pack": toint(p.get("items_per_pack"), 1), "rpp": num(p.get("rpp")),
                "item_code": text(p.get("item_code")), "prod_promo_id": link["prod_promo_id"] if link else 0,
                "batch_id": toint(cur.get("batch_id")), "exp_date": text(cur.get("exp_date")),
                "stock": sum(b["stock"] for b in bs)})
        return rows

    def promos(self, store):
        return [p for p in self.S["promo"] if toint(p.get("store_id")) in (0, store["store_id"])]

    def prod_promos(self, store):
        rows = []
        for l in self.S["prod_promo"]:
            if toint(l.get("store_id")) in (0, store["store_id"]):
                sold = sum(i["quantity"] for s in self.S["sales"] for i in s["items"]
                           if i["product_id"] == l["product_id"] and i["discount"] > 0
                           and (not l.get("store_id") or s["store_id"] == l["store_id"]))
                rows.append(dict(l, Sold_Qty=sold))
        return rows

    def items(self, store):
        return [dict(i, instock=self.item_stock(store, i["i_id"])) for i in self.S["item"]]

    def tables(self, store):
        return {"product": self.product_rows(store), "ctg": self.S["ctg"], "hsn_master": self.S["hsn_master"],
                "hsn_state_map": self.S["hsn_state_map"], "state": self.S["state"], "promo": self.promos(store),
                "prod_promo": self.prod_promos(store), "pytm_mode": self.S["pytm_mode"], "item": self.items(store),
                "prod_item": self.S["prod_item"], "stock_adj_reason": self.S["stock_adj_reason"],
                "android_metadata": [{"locale": "en_US"}]}

    def build_zip(self):
        t = self.tables(self.zip_store)
        fd, path = tempfile.mkstemp(suffix=".sqlite", dir=self.state_dir)
        os.close(fd)
        try:
            db = sqlite3.connect(path)
            for name, cols in SCHEMA.items():
                db.execute("CREATE TABLE %s (%s)" % (name, cols))
                names = [c.split()[0] for c in cols.split(", ")]
                db.executemany("INSERT INTO %s (%s) VALUES (%s)" % (name, ",".join(names), ",".join("?" * len(names))),
                               [[r.get(n) for n in names] for r in t.get(name, [])])
            db.commit()
            db.close()
            buf = io.BytesIO()
            with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
                z.write(path, "teatime.sqlite")
            return buf.getvalue()
        finally:
            os.remove(path)

    # ---- endpoints: each takes the request fields and returns the payload of a $200 reply ----
    def ep_WS_AUTHENTICATE_USER(self, q):
        uname = text(q.get("uname")).strip().lower()
        u = next((u for u in self.S["users"] if u["uname"].lower() == uname), None)
        if u is None or u["password"] != text(q.get("password")):
            raise Fail("Invalid user name or password")
        if u.get("active", "Y") != "Y":
            raise Fail("User is not active")
        st = self.find("stores", "store_id", u["store_id"])
        roles = [r for r in self.S["roles"] if r["code"] == u["type"]]
        return {"user_id": str(u["user_id"]), "store_id": str(st["store_id"]), "vendor_id": str(st["vendor_id"]),
                "state_id": str(st["state_id"]), "name": u["name"], "rolecd": u["type"],
                "sec_key": secrets.token_hex(16), "udid": text(q.get("imei")) or text(q.get("apikey")),
                "message": "Welcome %s" % u["name"], "user_code": u["user_code"], "store_code": st["code"],
                "store_name": st["name"], "store_desc": st["description"], "store_address": st["address"],
                "phone": st["phone"], "GSTNO": st["gstno"], "key_value1": st["key_value1"],
                "key_value2": st["key_value2"],
                "roles": [{"role_id": r["role_id"], "name": r["name"], "code": r["code"]} for r in roles]}

    def ep_WS_SYNC_MASTERS(self, q):
        self.zip_store = self.store_for(q)
        return {"LastSyncTime": dt.datetime.now().strftime("%Y-%m-%d %H:%M:%S"),
                "DBUrl": "http://127.0.0.1:%d/files/teatime.zip" % self.port}

    def ep_WS_PROGRESS_MASTERS(self, q):
        t = self.tables(self.store_for(q))
        s = lambda x: plain(num(x))
        return {
            "LastSyncTime": dt.datetime.now().strftime("%Y-%m-%d %H:%M:%S"),
            "States": [{"state_id": r["state_id"], "name": r["name"], "code": r["code"], "active": r["active"]}
                       for r in t["state"]],
            "HSNs": [{"hsn_master_id": r["hsn_master_id"], "name": r["name"], "code": r["code"], "active": r["active"]}
                     for r in t["hsn_master"]],
            "HSNStateMaps": [{"hsn_state_map_id": r["hsn_state_map_id"], "hsn_master_id": r["hsn_master_id"],
                              "state_id": r["state_id"], "tax_percent": s(r["tax_percent"]), "cgst": s(r["cgst"]),
                              "sgst": s(r["sgst"]), "igst": s(r["igst"]), "active": r["active"]} for r in t["hsn_state_map"]],
            "Products": [{"product_id": r["product_id"], "hsn_master_id": r["hsn_master_id"], "name": r["name"],
                          "code": r["code"], "active": r["active"], "description": r["description"],
                          "image": r["image"], "price": money(r["price"]), "hsn": r["hsn_code"],
                          "tax_percent": s(r["tax_percent"]), "cgst": s(r["cgst"]), "sgst": s(r["sgst"]),
                          "igst": s(r["igst"]), "promo_id": r["promo_id"], "batch_no": r["batch_no"],
                          "Exp_date": r["exp_date"], "items_per_pack": r["items_per_pack"], "ctg_id": r["ctg_id"],
                          "cpp": money(r["cpp"]), "rpp": money(r["rpp"]), "item_code": r["item_code"],
                          "prod_promo_id": r["prod_promo_id"], "batch_id": r["batch_id"],
                          "StockQty": plain(r["stock"]), "is_combo": r["is_combo"]} for r in t["product"]],
            "Promos": [{"promo_id": r["promo_id"], "promo_name": r["promo_name"], "promo_code": r["promo_code"],
                        "promo_disc": s(r["promo_disc"]), "promo_max_disc": s(r["promo_max_disc"]),
                        "is_flat_off": r["is_flat_off"], "elig_min_amount": s(r["elig_min_amount"]),
                        "elig_min_qty": toint(r["elig_min_qty"]), "cart_min_qty": toint(r["cart_min_qty"]),
                        "cart_disc_qty": toint(r["cart_disc_qty"]), "is_bill_promo": r["is_bill_promo"],
                        "expiry_date": r["expiry_date"], "active": r["active"], "PromoType": toint(r["Type_promo"], 1),
                        "FromDate": r["From_Date"], "ToDate": r["To_Date"], "FromTime": r["From_Time"],
                        "ToTime": r["To_Time"], "SelectedDays": r["Specific_days"], "is_qty_off": r["is_qty_off"]}
                       for r in t["promo"]],
            "Prodpromo": [{"prod_promo_id": r["prod_promo_id"], "promo_id": r["promo_id"], "product_id": r["product_id"],
                           "promo_code": text((self.find("promo", "promo_id", r["promo_id"]) or {}).get("promo_code")),
                           "Qty": toint(r["Qty"]), "Sold_Qty": r["Sold_Qty"], "store_id": toint(r["store_id"]),
                           "Active": r["Active"], "fromDate": r["from_date"], "toDate": r["to_date"],
                           "fromTime": r["from_time"], "toTime": r["to_time"], "Days": r["days"]} for r in t["prod_promo"]],
            "Pytm_Mode": [{"Pymt_mode_id": r["pymt_mod_id"], "name": r["name"], "code": r["code"]} for r in t["pytm_mode"]],
            "Item": [{"item_id": r["i_id"], "name": r["name"], "uom": r["UOM"], "active": r["active"],
                      "instock": plain(r["instock"])} for r in t["item"]],
            "ProdItem": [{"prod_item_id": r["pi_id"], "item_id": r["i_id"], "product_id": r["product_id"],
                          "active": r["active"], "qnty": plain(num(r["qnty"]))} for r in t["prod_item"]],
        }

    def ep_WS_SAVE_SALES(self, q):
        if not isinstance(q.get("sales"), list):
            raise Fail("No sales received")
        store, out = self.store_for(q), []
        for b in q["sales"]:
            bill_no = text(b.get("bill_no")).strip()
            if not bill_no or bill_no == "null":
                continue
            sale = next((s for s in self.sales(store) if s["bill_no"] == bill_no), None)
            if sale is None:  # a bill sent again is kept once and confirmed again
                when = parse_dt(b.get("bill_date")) or dt.datetime.now()
                pay = (b.get("sale_pymts") or [{}])[0]
                items = [{"product_id": toint(i.get("product_id")), "price": num(i.get("price")),
                          "tax": text(i.get("tax")), "quantity": toint(i.get("quantity")),
                          "net_amount": num(i.get("netAmount")), "discount": num(i.get("discount")),
                          "bar_code": text(i.get("bar_code")), "batch_no": text(i.get("batch_no"))}
                         for i in b.get("sale_items") or []]
                sale = {"sale_id": next_id(self.S["sales"], "sale_id"), "store_id": store["store_id"],
                        "user_id": toint(q.get("user_id")), "uuid": text(q.get("uuid")), "bill_no": bill_no,
                        "datetime": when.strftime("%Y-%m-%d %H:%M:%S"), "promo_id": toint(b.get("promo_id")),
                        "cust_name": text(b.get("cust_name")), "cust_mob": text(b.get("cust_mob")),
                        "gender": text(b.get("gender")), "tot_price": num(b.get("tot_price")),
                        "tax": num(b.get("tax")), "tot_item": toint(b.get("tot_item"), len(items)),
                        "tot_qty": toint(b.get("tot_qty"), sum(i["quantity"] for i in items)),
                        "tot_discount": num(b.get("tot_discount")), "net_price": num(b.get("net_price")),
                        "pymt_type": text(pay.get("pymt_type")), "pymt_no": text(pay.get("pymt_no")),
                        "given_cash": num(pay.get("given_cash")), "items": items}
                self.S["sales"].append(sale)
                self.consume(store, items)
            out.append({"Key": bill_no, "Value": str(sale["sale_id"])})
        self.save()
        return out

    def consume(self, store, items):
        """A sale takes its units from the product's batches (its own batch first) and its items."""
        for i in items:
            left = i["quantity"]
            for b in sorted(self.batches(store, i["product_id"]), key=lambda b: b["batch_no"] != i["batch_no"]):
                take = min(left, max(b["stock"], 0))
                b["stock"] -= take
                left -= take
            for pi in self.S["prod_item"]:
                if pi["product_id"] == i["product_id"] and pi.get("active", "Y") == "Y":
                    key = "%s:%s" % (store["store_id"], pi["i_id"])
                    left = self.item_stock(store, pi["i_id"]) - num(pi["qnty"]) * i["quantity"]
                    self.S["item_stock"][key] = max(0.0, left)

    def bill(self, q):
        store, bill_no = self.store_for(q), text(q.get("bill_no")).strip()
        s = next((s for s in self.sales(store) if s["bill_no"] == bill_no), None)
        s = s or next((s for s in self.S["sales"] if s["bill_no"] == bill_no), None)
        if s is None:
            raise Fail("Bill not found")
        return s

    def ep_WS_GET_ALLBILLS(self, q):
        bills = sorted(self.sales(self.store_for(q)), key=lambda s: (s["datetime"], s["sale_id"]))
        return {"GetBillNo": [{"SaleId": str(s["sale_id"]), "BillNO": s["bill_no"], "NetPrice": money(s["net_price"]),
                               "CustMob": s["cust_mob"]} for s in bills]}

    def ep_WS_GET_BILLDETAILS(self, q):
        s = self.bill(q)
        store = self.find("stores", "store_id", s["store_id"])
        lines = []
        for i in s["items"]:
            p = self.product(i["product_id"]) or {}
            h = self.find("hsn_master", "hsn_master_id", p.get("hsn_master_id")) or {}
            m = self.tax_map(p.get("hsn_master_id"), store["state_id"]) or {}
            lines.append({"ProductId": i["product_id"], "ProductName": self.pname(i["product_id"]),
                          "Price": money(i["price"]), "Tax": i["tax"], "Quantity": i["quantity"],
                          "Discount": money(i["discount"]), "HSNCode": text(h.get("code")),
                          "CGST": plain(num(m.get("cgst"))), "SGST": plain(num(m.get("sgst"))),
                          "IGST": plain(num(m.get("igst"))), "MRP": money(i["price"] + i["discount"]),
                          "NetAmount": money(i["net_amount"])})
        when = dt.datetime.strptime(s["datetime"], "%Y-%m-%d %H:%M:%S")
        return {"SaleId": str(s["sale_id"]), "BillNo": s["bill_no"], "BillDate": when.strftime("%d-%m-%Y"),
                "BillTime": when.strftime("%H:%M:%S"), "CustName": s["cust_name"], "CustMob": s["cust_mob"],
                "TotPrice": money(s["tot_price"]), "TotItem": s["tot_item"], "TotQty": s["tot_qty"],
                "TotDiscount": money(s["tot_discount"]), "NetPrice": money(s["net_price"]),
                "GivenCash": money(s["given_cash"]), "BillDetails": lines}

    def ep_WS_GET_REPORTS(self, q):
        if self.find("users", "user_id", q.get("user_id")) is None:
            raise Fail("Invalid user")
        store = self.store_for(q)
        sales = self.sales(store)
        today = dt.date.today()
        day, month = defaultdict(lambda: [0.0, 0]), defaultdict(lambda: [0.0, 0])
        for s in sales:
            units = sum(i["quantity"] for i in s["items"])
            for acc, key in ((day, s["datetime"][:10]), (month, s["datetime"][:7])):
                acc[key][0] += s["net_price"]
                acc[key][1] += units
        months = []
        y, m = today.year, today.month
        for _ in range(10):
            months.append((y, m))
            y, m = (y, m - 1) if m > 1 else (y - 1, 12)
        cur, last = month["%04d-%02d" % months[0]][0], month["%04d-%02d" % months[1]][0]
        cur_avg = cur / today.day
        last_avg = last / calendar.monthrange(*months[1])[1]
        change = (cur_avg - last_avg) * 100 / last_avg if last_avg else (100.0 if cur_avg else 0.0)

        def top(prefix, with_date=False):
            qty = defaultdict(int)
            for s in sales:
                if s["datetime"].startswith(prefix):
                    for i in s["items"]:
                        qty[i["product_id"]] += i["quantity"]
            best = sorted(qty.items(), key=lambda kv: (-kv[1], self.pname(kv[0])))[:5]
            rows = [{"ProductName": self.pname(pid), "ProductPrice": money(num((self.product(pid) or {}).get("price"))),
                     "ProductId": pid, "NoOfItemSold": n} for pid, n in best]
            if with_date:
                for r in rows:
                    r["Date"] = today.strftime("%d-%m-%Y")
            return rows

        counters = defaultdict(lambda: {"cash": 0.0, "card": 0.0, "ncash": 0, "ncard": 0})
        for s in sales:
            if s["datetime"][:10] == today.isoformat():
                c = counters[s["user_id"]]
                kind = "cash" if self.is_cash(s["pymt_type"]) else "card"
                c[kind] += s["net_price"]
                c["n" + kind] += 1
        counter_rows = []
        for uid, c in sorted(counters.items()):
            u = self.find("users", "user_id", uid)
            float_cash = sum(x["cash"] for x in self.S["user_cash"] if x["store_id"] == store["store_id"]
                             and x["user_id"] == uid and x["date"] == today.isoformat())
            counter_rows.append({"CounterName": u["name"] if u else "Counter %s" % uid, "CardAmnt": money(c["card"]),
                                 "CashAmnt": money(c["cash"]), "TotalAmnt": money(c["cash"] + c["card"]),
                                 "CashSaleCnt": str(c["ncash"]), "CardSaleCnt": str(c["ncard"]),
                                 "CounterCash": money(float_cash)})
        days = [today - dt.timedelta(days=n) for n in range(9, -1, -1)]
        return {
            "TodaySale": money(day[today.isoformat()][0]),
            "YesterdaySale": money(day[(today - dt.timedelta(days=1)).isoformat()][0]),
            "CurrentMonthSale": money(cur), "LastMonthSale": money(last), "SaleAvg": money(change),
            "LastTenDaysSale": [{"Date": d.strftime("%d-%m-%Y"), "TotalSaleValue": money(day[d.isoformat()][0]),
                                 "NoofItemSale": day[d.isoformat()][1]} for d in days],
            "LastTenMonthsSales": [{"Date": dt.date(y, m, 1).strftime("%b-%Y"),
                                    "TotalSaleValue": money(month["%04d-%02d" % (y, m)][0]),
                                    "NoofItemSale": month["%04d-%02d" % (y, m)][1]} for y, m in reversed(months)],
            "TopFiveDailySoldProducts": top(today.isoformat(), True),
            "TopFiveMonthlySoldProducts": top(today.isoformat()[:7]),
            "TopFiveYearlySoldProducts": top(today.isoformat()[:4]),
            "CounterWiseSaleDetails": counter_rows}

    def ep_WS_GET_GRNDETAILS(self, q):
        store, out = self.store_for(q), []
        for g in self.S["grns"]:
            if g["store_id"] != store["store_id"]:
                continue
            lines, got_all = [], []
            for l in g["lines"]:
                recs = [r for r in self.S["receipts"] if r["grn_no"] == g["grn_no"] and r["product_id"] == l["product_id"]]
                got, last = sum(r["units"] for r in recs), (recs[-1] if recs else {})
                got_all.append((got, l["qty"]))
                lines.append({"ProductId": l["product_id"], "ProductName": self.pname(l["product_id"]),
                              "QtyOrdered": plain(l["qty"]), "QtyRecieved": plain(got),
                              "QtyDamaged": plain(num(l.get("damaged"))), "ManufacturedDate": text(last.get("mfg_date")),
                              "BatchNo": text(last.get("batch_no")), "ExpDate": text(last.get("exp_date"))})
            status = ("Received" if all(got >= qty for got, qty in got_all) else
                      "Partially Received" if any(got > 0 for got, _ in got_all) else "Pending")
            out.append({"OrderId": g["order_id"], "OrderedDate": g["ordered_date"], "GRNNo": g["grn_no"],
                        "Status": status, "GRNDetails": lines})
        return {"GRN": out}

    def ep_WS_SAVE_INVENTORY(self, q):
        store, p = self.store_for(q), self.product(q.get("product_id"))
        if p is None:
            raise Fail("Invalid product")
        units = num(q.get("no_of_units"), -1)
        if units <= 0:
            raise Fail("Please enter the number of units")
        batch_no = text(q.get("batch_no")).strip() or "B%s-%s" % (p["product_id"], dt.date.today().strftime("%y%m%d"))
        b = next((b for b in self.batches(store, p["product_id"]) if b["batch_no"] == batch_no), None)
        if b is None:
            b = {"batch_id": next_id(self.S["batches"], "batch_id"), "store_id": store["store_id"],
                 "product_id": p["product_id"], "batch_no": batch_no, "stock": 0,
                 "items_per_pack": p.get("items_per_pack", 1)}
            self.S["batches"].append(b)
        b["stock"] = units if yes(q.get("is_update"), "N") == "Y" else b["stock"] + units
        b["bar_code"] = text(q.get("bar_code")) or b.get("bar_code") or p.get("code", "")
        b["rate"] = num(q.get("rate"), num(b.get("rate")))
        b["mrp"] = num(q.get("MRP"), num(b.get("mrp"), num(p.get("price"))))
        b["mfg_date"], b["exp_date"] = dmy(q.get("manufactured_date")), dmy(q.get("expiry_date"))
        self.S["receipts"].append({"grn_no": text(q.get("grn_no")).strip(), "store_id": store["store_id"],
                                   "product_id": p["product_id"], "batch_no": batch_no, "units": units,
                                   "display_qty": text(q.get("display_qty")), "mfg_date": b["mfg_date"],
                                   "exp_date": b["exp_date"], "date": dt.datetime.now().strftime("%Y-%m-%d %H:%M:%S")})
        self.save()
        return "Received %s units of %s in batch %s" % (plain(units), p["name"], batch_no)

    def ep_WS_SAVE_ITEM_INVENTORY(self, q):
        store, it = self.store_for(q), self.find("item", "i_id", q.get("item_id"))
        if it is None:
            raise Fail("Invalid item")
        qty = num(q.get("qnty"), -1)
        if qty <= 0:
            raise Fail("Please enter the quantity")
        key = "%s:%s" % (store["store_id"], it["i_id"])
        self.S["item_stock"][key] = self.item_stock(store, it["i_id"]) + qty
        self.S["item_receipts"].append({"store_id": store["store_id"], "item_id": it["i_id"], "qty": qty,
                                        "exp_date": dmy(q.get("expiry_date")), "date": dt.date.today().isoformat()})
        self.save()
        return "%s in stock: %s %s" % (it["name"], plain(self.S["item_stock"][key]), it["UOM"])

    def stock_entry(self, store, p):
        since = (dt.date.today() - dt.timedelta(days=29)).isoformat()
        sold = [(i, s) for s in self.sales(store) if s["datetime"][:10] >= since for i in s["items"]
                if i["product_id"] == p["product_id"]]

        def figures(lines, stock):
            units = sum(i["quantity"] for i, _ in lines) / 30.0
            value = sum(i["price"] * i["quantity"] - i["discount"] * i["quantity"] for i, _ in lines) / 30.0
            lasts = "%d days" % (stock / units) if units > 0 else "-"
            return {"PresentStock": plain(stock), "AvgSalePerDay": money(value), "AvgUnitsSalePerDay": money(units),
                    "StockLastsIn": lasts}
        bs = self.batches(store, p["product_id"])
        transit = sum(max(0, l["qty"] - sum(r["units"] for r in self.S["receipts"] if r["grn_no"] == g["grn_no"]
                                            and r["product_id"] == p["product_id"]))
                      for g in self.S["grns"] if g["store_id"] == store["store_id"]
                      for l in g["lines"] if l["product_id"] == p["product_id"])
        e = {"ProductId": p["product_id"], "Name": p["name"], "StockIntransit": plain(transit)}
        e.update(figures(sold, sum(b["stock"] for b in bs)))
        e["Batches"] = [dict(figures([x for x in sold if x[0]["batch_no"] == b["batch_no"]], b["stock"]),
                             BatchNo=b["batch_no"], ItemsPerPack=str(toint(b.get("items_per_pack"), 1)),
                             ManfacturedDate=text(b.get("mfg_date")), ExpiryDate=text(b.get("exp_date")),
                             Rate=money(num(b.get("mrp")))) for b in bs]
        return e

    def ep_WS_GET_PRODUCT_BATCHES(self, q):
        store, code = self.store_for(q), text(q.get("barcode")).strip()
        if code:
            codes = {b["product_id"] for b in self.S["batches"] if b.get("bar_code") == code}
            found = [p for p in self.S["products"] if p.get("code") == code or p["product_id"] in codes]
            if not found:
                raise Fail("No product found for this barcode")
        else:
            found = [p for p in self.S["products"] if self.batches(store, p["product_id"])]
        return {"StockStatusList": [self.stock_entry(store, p) for p in found]}

    def ep_WS_UPDATE_STOCK(self, q):
        store, p = self.store_for(q), self.product(q.get("ProdId"))
        if p is None:
            raise Fail("Invalid product")
        b = next((b for b in self.batches(store, p["product_id"]) if b["batch_no"] == text(q.get("BatchNo"))), None)
        if b is None:
            raise Fail("Invalid batch")
        units = num(q.get("Qunatity", q.get("Quantity")), -1)
        reason = self.find("stock_adj_reason", "SARId", q.get("ReasonId"))
        if units < 0:
            raise Fail("Please enter the number of units")
        if reason is None:
            raise Fail("Please select a reason")
        self.S["stock_adjustments"].append({"store_id": store["store_id"], "batch_id": b["batch_id"], "old": b["stock"],
                                            "new": units, "reason": reason["Reason"],
                                            "date": dt.datetime.now().strftime("%Y-%m-%d %H:%M:%S")})
        b["stock"] = units  # the units counted now
        if toint(q.get("IsMrpUpdate")) == 1 and num(q.get("MRP")) > 0:
            b["mrp"] = p["price"] = num(q.get("MRP"))
        self.save()
        return "Stock of %s batch %s is now %s (%s)" % (p["name"], b["batch_no"], plain(units), reason["Reason"])

    def ep_WS_GET_STATUSLIST(self, q):
        return [{"status_id": s["status_id"], "status": s["status"]} for s in self.S["statuses"]]

    def ep_WS_GET_ALL_STORE_ORDERS(self, q):
        out = []
        for st in self.S["stores"]:
            orders = []
            mine = [o for o in self.S["orders"] if o["store_id"] == st["store_id"]]
            for o in sorted(mine, key=lambda o: -o["order_id"]):
                status = self.find("statuses", "status_id", o["status_id"]) or {"status": ""}
                lines = []
                for l in o["lines"]:
                    it = self.find("item", "i_id", l["item_id"]) or {"name": "Item %s" % l["item_id"], "UOM": ""}
                    lines.append({"ItemId": l["item_id"], "ItemName": it["name"], "Qnty": plain(l["qty"]),
                                  "UomCode": it["UOM"]})
                orders.append({"OrderId": o["order_id"], "GrnNo": o["grn_no"], "StatusId": o["status_id"],
                               "OrderDate": dmy(o["order_date"]), "Status": status["status"], "OrderDetails": lines})
            out.append({"StoreId": st["store_id"], "StoreName": st["name"], "Address": st["address"], "GetOrders": orders})
        return out

    def order_lines(self, rows):
        lines = []
        for r in rows or []:
            it, qty = self.find("item", "i_id", r.get("item_id")), num(r.get("Qnty"))
            if it is None:
                raise Fail("Invalid item %s" % r.get("item_id"))
            if qty <= 0:
                raise Fail("Quantity cannot be empty or zero")
            lines.append({"item_id": it["i_id"], "qty": qty})
        return lines

    def ep_WS_SAVE_STORE_ORDER(self, q):
        lines = self.order_lines(q.get("ItemOrder"))
        if not lines:
            raise Fail("Please select at least one item")
        o = {"order_id": next_id(self.S["orders"], "order_id"), "store_id": self.store_for(q)["store_id"],
             "order_date": dt.datetime.now().strftime("%Y-%m-%d %H:%M:%S"), "status_id": self.S["statuses"][0]["status_id"],
             "grn_no": "", "lines": lines}
        self.S["orders"].append(o)
        self.save()
        return "Order %d placed" % o["order_id"]

    def ep_WS_SAVE_STORE_ORDER_STATUS(self, q):
        o = self.find("orders", "order_id", q.get("order_id"))
        if o is None:
            raise Fail("Invalid order")
        status = self.find("statuses", "status_id", q.get("status_id"))
        if status is None:
            raise Fail("Invalid status")
        for l in self.order_lines(q.get("ItemOrders")):
            cur = next((x for x in o["lines"] if x["item_id"] == l["item_id"]), None)
            if cur:
                cur["qty"] = l["qty"]
            else:
                o["lines"].append(l)
        o["status_id"] = status["status_id"]
        self.save()
        return "Order %d is %s" % (o["order_id"], status["status"])

    def ep_WS_SAVE_PROMO(self, q):
        store, scope = self.store_for(q), toint(q.get("ctg"), 2)
        value = num(q.get("disc_value"), -1)
        flat = yes(q.get("disc_type"))
        if value <= 0 or (flat == "N" and value > 100):
            raise Fail("Invalid discount value")
        p = self.product(q.get("product_id")) if scope == 1 else None
        if scope == 1 and p is None:
            raise Fail("Please select a product")
        promo = self.find("promo", "promo_id", q.get("promo_id")) if toint(q.get("promo_id")) else None
        if promo is None:
            promo = {"promo_id": next_id(self.S["promo"], "promo_id"), "store_id": store["store_id"]}
            self.S["promo"].append(promo)
        off = ("Flat %s off" % plain(value)) if flat == "Y" else ("%s%% off" % plain(value))
        code, qty = text(q.get("code")).strip(), toint(q.get("quantity"))
        promo.update({
            "promo_name": "%s on %s" % (off, p["name"] if p else "bill"), "promo_code": code,
            "promo_disc": value, "promo_max_disc": num(q.get("max_disc_amt")), "is_flat_off": flat,
            "elig_min_amount": num(q.get("min_disc_amt")), "elig_min_qty": qty if p else 0, "cart_min_qty": 0,
            "cart_disc_qty": 0, "is_bill_promo": "N" if p else "Y", "expiry_date": dmy(q.get("to_date")),
            "active": yes(q.get("active")), "Type_promo": toint(q.get("type"), 1),
            "From_Date": dmy(q.get("from_date")), "To_Date": dmy(q.get("to_date")),
            "From_Time": text(q.get("from_time")), "To_Time": text(q.get("to_time")),
            "Specific_days": text(q.get("week_days")), "is_qty_off": "N"})
        if p:
            link = next((l for l in self.S["prod_promo"] if l["promo_id"] == promo["promo_id"]), None)
            if link is None:
                link = {"prod_promo_id": next_id(self.S["prod_promo"], "prod_promo_id"), "promo_id": promo["promo_id"]}
                self.S["prod_promo"].append(link)
            link.update({"product_id": p["product_id"], "Qty": qty, "store_id": store["store_id"], "Active": promo["active"],
                         "from_date": promo["From_Date"], "to_date": promo["To_Date"], "from_time": promo["From_Time"],
                         "to_time": promo["To_Time"], "days": promo["Specific_days"]})
        self.save()
        return "Promo %d saved: %s" % (promo["promo_id"], promo["promo_name"])

    def ep_WS_UPDATE_PROMO(self, q):
        promo = self.find("promo", "promo_id", q.get("promo_id"))
        if promo is None:
            raise Fail("Invalid promo")
        active = yes(q.get("active"))
        if yes(q.get("isbillpromo"), promo["is_bill_promo"]) == "Y":
            promo["active"] = active
        else:
            link = self.find("prod_promo", "prod_promo_id", q.get("prod_promo_id") or -1)
            link = link or next((l for l in self.S["prod_promo"] if l["promo_id"] == promo["promo_id"]
                                 and l["product_id"] == toint(q.get("product_id"))), None)
            if link is None:
                raise Fail("Invalid product promo")
            link["Active"] = active
            if text(q.get("quantity")).strip():
                link["Qty"] = promo["elig_min_qty"] = toint(q.get("quantity"))
        self.save()
        return "Promo %d is %s" % (promo["promo_id"], "active" if active == "Y" else "inactive")

    def hsn_for(self, code, cgst, sgst, store):
        """The HSN with this code (made when new), with its rates in the store's state as sent."""
        code = text(code).strip()
        if not code:
            return None
        h = next((h for h in self.S["hsn_master"] if h["code"] == code), None)
        if h is None:
            h = {"hsn_master_id": next_id(self.S["hsn_master"], "hsn_master_id"), "code": code,
                 "name": "HSN " + code, "active": "Y"}
            self.S["hsn_master"].append(h)
        m = self.tax_map(h["hsn_master_id"], store["state_id"])
        if m is None:
            m = {"hsn_state_map_id": next_id(self.S["hsn_state_map"], "hsn_state_map_id"),
                 "hsn_master_id": h["hsn_master_id"], "state_id": store["state_id"], "active": "Y"}
            self.S["hsn_state_map"].append(m)
        if (text(cgst).strip() and text(sgst).strip()) or "cgst" not in m:
            c, s = num(cgst), num(sgst)
            m.update({"cgst": c, "sgst": s, "igst": c + s, "tax_percent": c + s})
        return h["hsn_master_id"]

    def ep_WS_CREATE_UPDATE_PRODUCT(self, q):
        store, name = self.store_for(q), text(q.get("name")).strip()
        p = self.product(q.get("product_id")) if toint(q.get("product_id")) else None
        if not name:
            raise Fail("Please enter product name")
        ctg = self.find("ctg", "ctg_id", q.get("category_id"))
        if ctg is None and p is None:
            raise Fail("Please select category")
        code = text(q.get("code")).strip()
        if code and any(o["code"] == code and o is not p for o in self.S["products"]):
            raise Fail("Product code %s already exists" % code)
        if p is None:
            p = {"product_id": next_id(self.S["products"], "product_id"), "image": "", "price": 0, "cpp": 0, "rpp": 0,
                 "promo_id": 0, "is_combo": "N", "item_code": ""}
            self.S["products"].append(p)
        hsn = self.hsn_for(q.get("hsn"), q.get("cgst"), q.get("sgst"), store)
        p.update({"name": name, "code": code or p.get("code") or "P%05d" % p["product_id"],
                  "description": text(q.get("description", p.get("description"))),
                  "items_per_pack": toint(q.get("items_per_pack"), 1) or 1,
                  "active": yes(q.get("active"), p.get("active", "Y")), "ctg_id": ctg["ctg_id"] if ctg else p["ctg_id"],
                  "hsn_master_id": hsn or p.get("hsn_master_id", 0)})
        for key, field in (("mrp", "price"), ("rp", "rpp")):
            if num(q.get(key)) > 0:
                p[field] = num(q.get(key))
        self.save()
        return "Product %d saved: %s" % (p["product_id"], p["name"])

    def ep_WS_SAVE_COMBO(self, q):
        name, parts = text(q.get("name")).strip(), [self.product(i.get("product_id")) for i in q.get("items") or []]
        if not name:
            raise Fail("Please enter combo name")
        if not parts or None in parts:
            raise Fail("Please add products to the combo")
        code = text(q.get("code")).strip()
        if code and any(o["code"] == code for o in self.S["products"]):
            raise Fail("Product code %s already exists" % code)
        pid = next_id(self.S["products"], "product_id")
        p = {"product_id": pid, "code": code or "CMB%05d" % pid, "name": name, "description": text(q.get("description")),
             "image": "", "price": num(q.get("mrp")), "hsn_master_id": parts[0].get("hsn_master_id", 0), "promo_id": 0,
             "active": yes(q.get("active")), "ctg_id": parts[0]["ctg_id"], "cpp": num(q.get("cp")), "rpp": num(q.get("rp")),
             "is_combo": "Y", "items_per_pack": toint(q.get("quantity"), 1) or 1, "item_code": "",
             "components": [{"product_id": c["product_id"], "batch_id": toint(i.get("batch_id"))}
                            for c, i in zip(parts, q["items"])]}
        self.S["products"].append(p)
        need = defaultdict(float)  # the combo uses its parts' items
        for c in parts:
            for pi in self.S["prod_item"]:
                if pi["product_id"] == c["product_id"]:
                    need[pi["i_id"]] += num(pi["qnty"])
        for iid, qty in need.items():
            self.S["prod_item"].append({"pi_id": next_id(self.S["prod_item"], "pi_id"), "product_id": pid,
                                        "i_id": iid, "qnty": qty, "active": "Y"})
        self.save()
        return "Combo %d saved: %s" % (pid, name)

    def ep_WS_GET_STOREPRODUCTS(self, q):
        store = self.store_for(q)
        ps = sorted(self.S["products"], key=lambda p: (p["ctg_id"], p["name"]))
        return [{"product_id": p["product_id"], "name": p["name"], "code": p.get("code", ""), "ctg_id": p["ctg_id"],
                 "price": money(num(p.get("price"))), "status": self.active_for(store, p)} for p in ps]

    def ep_WS_SAVE_STOREPRODUCTS_STATUS(self, q):
        store = self.store_for(q)
        rows = q.get("products") or q.get("Products") or q.get("items") or []
        changed = 0
        for r in rows:
            p = self.product(r.get("product_id", r.get("id")))
            if p is None:
                raise Fail("Invalid product %s" % r.get("product_id", r.get("id")))
            status = yes(r.get("status", r.get("active")))
            key = "%s:%s" % (store["store_id"], p["product_id"])
            changed += self.S["store_product_status"].get(key, p["active"]) != status
            self.S["store_product_status"][key] = status
        if not rows:
            raise Fail("No products received")
        self.save()
        return "%d products updated" % changed

    def ep_WS_SAVE_PRODUCT_PRICE(self, q):
        p = self.product(q.get("product_id", q.get("id")))
        if p is None:
            raise Fail("Invalid product")
        price = num(q.get("price", q.get("mrp", q.get("new_price"))), -1)
        if price <= 0:
            raise Fail("Please enter a valid price")
        p["price"] = price
        self.save()
        return "Price of %s is now %s" % (p["name"], money(price))

    def ep_WS_SAVE_USERCASH(self, q):
        cash = num(q.get("cash", q.get("amount", q.get("counter_cash"))), -1)
        if cash < 0:
            raise Fail("Please enter the cash amount")
        self.S["user_cash"].append({"store_id": self.store_for(q)["store_id"], "user_id": toint(q.get("user_id")),
                                    "date": dt.date.today().isoformat(), "cash": cash})
        self.save()
        return "Cash %s saved" % money(cash)

    def ep_WS_VERSION_CHECK(self, q):
        v = self.S["app_version"]
        parse = lambda s: tuple(toint(x) for x in text(s).strip().split("."))
        cur = text(q.get("CurrentVersion")).strip()
        ans = {"Optional": "0", "Alert": "", "Text": "You have the latest version.", "IsOneTime": "0",
               "Mandatory": v["latest"]}
        if cur and parse(cur) < parse(v["minimum"]):
            ans.update(Optional="1", Alert="Update required",
                       Text="Version %s is no longer supported. Please install version %s." % (cur, v["latest"]))
        elif cur and parse(cur) < parse(v["latest"]):
            ans.update(Optional="2", Alert="Update available", IsOneTime="1",
                       Text="Version %s is available (you have %s)." % (v["latest"], cur))
        return [ans]

    def save_image(self, ctype, raw):
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
        if not msg.is_multipart():
            raise Fail("Invalid request", "$300")
        parts = {p.get_param("name", header="content-disposition"): p for p in msg.iter_parts()}
        if "saveprodimg" not in parts or "Files" not in parts:
            raise Fail("Image and product details are required")
        q = parse_body(parts["saveprodimg"].get_payload(decode=True) or b"")
        p = self.product(q.get("product_id"))
        if p is None:
            raise Fail("Invalid product")
        data = parts["Files"].get_payload(decode=True) or b""
        if not data:
            raise Fail("Empty image")
        ext = os.path.splitext(parts["Files"].get_filename() or "")[1] or ".jpg"
        name = "product_%d_%d%s" % (p["product_id"], len(self.S["images"]) + 1, ext)
        os.makedirs(os.path.join(self.state_dir, "images"), exist_ok=True)
        with open(os.path.join(self.state_dir, "images", name), "wb") as f:
            f.write(data)
        p["image"] = "http://127.0.0.1:%d/images/%s" % (self.port, name)
        self.S["images"].append({"product_id": p["product_id"], "file": name, "bytes": len(data)})
        self.save()
        return "Image %s saved for %s" % (name, p["name"])


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # answers "Expect: 100-continue"; every reply has a Content-Length
    backend = None
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            sys.stderr.write("%s\n" % (fmt % args))

    def send(self, code, body, ctype="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        if self.path.split("?")[0] == "/files/teatime.zip":
            with self.backend.lock:
                body = self.backend.build_zip()
            self.send(200, body, "application/zip")
        elif self.path.startswith("/images/"):
            path = os.path.join(self.backend.state_dir, "images", os.path.basename(self.path))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    self.send(200, f.read(), "image/jpeg")
            else:
                self.send(404, b"Not found", "text/plain")
        else:
            self.send(404, b"Not found", "text/plain")

    def do_POST(self):
        name = self.path.split("?")[0].strip("/")
        fn = getattr(self.backend, "ep_" + name, None)
        raw = self.read_body()
        if fn is None and name != "WS_SAVE_PRODUCTIMAGE":
            self.send(404, b"Not found", "text/plain")
            return
        try:
            with self.backend.lock:
                ctype = self.headers.get("Content-Type", "")
                if name == "WS_SAVE_PRODUCTIMAGE":
                    payload = self.backend.save_image(ctype, raw)
                else:
                    payload = fn(parse_body(raw))
            reply = {"type": "$200-Success", "text": payload if isinstance(payload, str) else json.dumps(payload)}
        except Fail as e:
            reply = {"type": "%s-%s" % (e.code, e), "text": ""}
        except Exception as e:  # a request the server cannot work with
            if self.verbose:
                import traceback
                traceback.print_exc()
            reply = {"type": "$300-Could not process the request (%s)" % type(e).__name__, "text": ""}
        self.send(200, json.dumps(reply).encode("utf-8"))


def main():
    ap = argparse.ArgumentParser(description="Stand-in back end for the tea-shop POS app")
    ap.add_argument("--port", type=int, default=int(os.environ.get("TEATIME_PORT", "8765")))
    ap.add_argument("--state", default=None, help="directory for the kept state (default: a new temp dir)")
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"), help="initial data file")
    ap.add_argument("--verbose", action="store_true")
    a = ap.parse_args()
    backend = Backend(a.data, a.state or tempfile.mkdtemp(prefix="teatime-state-"))
    Handler.backend, Handler.verbose = backend, a.verbose
    httpd = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    httpd.daemon_threads = True
    backend.port = httpd.server_address[1]
    print("listening on 127.0.0.1:%d" % backend.port, flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
