#!/usr/bin/env python3
"""Stand-in for the load-cell vending machine's controller (the Raspberry Pi on port 5000, and its SSH
login on port 22), its camera (port 8100) and the vendor cloud endpoints the kiosk app calls. It is a
plain stand-in so that the app's code can run here, not the real thing: it holds one machine in memory,
loaded from seed.json beside it, and answers each endpoint in the shape the app parses, computed from
the request and that state.

Payment gateways (card, UPI, Paytm, LazyPay, wallet debit) are billing services: this stand-in never
answers paid. initPayment still hands out QR data and the card page, but every status stays unpaid,
card payment is declined and wallet debits are declined.

Serves 127.0.0.1 only; it contacts nothing. Every path is answered on both ports, GET or POST.
The SSH side (serve_ssh) takes the seed's ssh_login and prints each command it is sent; it runs none.

Start: /usr/bin/python3 stubs/controller/controller.py [PORT [CAMERA_PORT]]
       (or env CONTROLLER_PORT / CAMERA_PORT; defaults 5000 and 8100)
"""
import base64, hashlib, json, os, random, socket, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
OPEN_POLLS = 2          # status polls during which a vending order's doors stay open
S = {}                  # the machine, filled by load()
ROUTES = {}

def load(port, cam_port):
    with open(os.path.join(HERE, "seed.json")) as f:
        seed = json.load(f)
    S.update(seed)
    S["doors"], S["trays"] = {}, {}
    for d in seed["doors"]:
        S["doors"][d["door_id"]] = {"enabled": d["enabled"], "open": False, "polls": 0}
        for t in d["trays"]:
            t = dict(t, door_id=d["door_id"])
            p = t["product"]
            p["image"] = p["image"] or "http://127.0.0.1:%d/productImage?sku_id=%s" % (port, p["sku_id"])
            t.setdefault("on_tray", t["stock"])          # items physically on the tray
            t["offset"], t["scale"] = t["tray_weight"], 1.0  # load cell zeroed with the empty tray
            S["trays"][t["tray_id"]] = t
    S.update(orders={}, codes={}, pending_codes={}, used_refill_ids=set(), next_id=1,
             app_versions={}, camera={"recording": None}, reports=[], camera_port=cam_port,
             updates={k: {"needed": bool(seed["update_needed"].get(k)), "updating": False} for k in ("controller", "camera")})

def route(*paths):
    """Registers a handler fn(query, body, own "127.0.0.1:port") that returns a JSON value or a text."""
    def wrap(fn):
        for p in paths:
            ROUTES[p] = fn
        return fn
    return wrap

def num(x, default=0.0):
    try:
        return float(str(x).strip())
    except (TypeError, ValueError):
        return default

def arg(q, b, *names, default=""):
    """First value found under any of names, in the JSON body, then the query string."""
    for n in names:
        if isinstance(b, dict) and b.get(n) not in (None, ""):
            return b[n]
        if n in q:
            return q[n][0]
    return default

def money(x):
    return round(x, 2)

# ---- trays -------------------------------------------------------------------------------------
def reading(t):
    """Whole grams, as the app parses them."""
    raw = t["tray_weight"] + t["on_tray"] * t["unit_weight"]
    return int(round((raw - t["offset"]) * t["scale"]))

def count_on(t):
    return max(0, int(round(reading(t) / t["unit_weight"])))

def tray_of(q, b):
    return S["trays"].get(int(num(arg(q, b, "tray_id", "tray_no", "tray", "address", "id"), -1)))

def enabled_doors():
    return [d for d, v in sorted(S["doors"].items()) if v["enabled"]]

def offers():
    return [dict(t["product"]["offer"], sku_id=str(t["product"]["sku_id"]))
            for t in S["trays"].values() if t["product"].get("offer") and S["doors"][t["door_id"]]["enabled"]]

# ---- orders ------------------------------------------------------------------------------------
def new_order(user, kind, session=""):
    oid = time.strftime("%y%m%d%H%M") + "%03d" % S["next_id"]
    S["next_id"] += 1
    o = {"order_id": oid, "user": user, "type": kind, "session": session, "items": [], "state": "new",
         "polls": 0, "doors": [], "taken": [], "prepaid": False}
    S["orders"][oid] = o
    return o

def order_of(q, b):
    return S["orders"].get(str(arg(q, b, "order_id", "orderId")))

def row(t, qty, price, offer=None):
    p = t["product"]
    return {"name": p["name"], "skuid": p["sku_id"], "tray_id": t["tray_id"], "door_id": t["door_id"],
            "qty": qty, "unit_price": price, "sku_total": money(qty * price), "mrp": p["mrp"],
            "image_url": p["image"], "offer_desc": offer["offer_desc"] if offer else "",
            "offer_id": "OF%s" % p["sku_id"] if offer else ""}

def err(code, text, **extra):
    return dict({"rstatus": False, "error": {"code": code, "umessage": text}}, **extra)

def customer(phone):
    c = S["customers"].get(phone)
    if c is None and len(phone) == 10 and phone.isdigit():
        c = S["customers"][phone] = dict(S["new_customer"], name="", mpin="", new=True)
    return c

def vend(o):
    """Doors closed: what the customer took is the order's proposed items, as far as the trays hold them."""
    o["taken"] = []
    for r in o["items"]:
        t = S["trays"].get(r["tray_id"])
        n = min(r["qty"], t["on_tray"]) if t else 0
        if n > 0:
            t["on_tray"] -= n
            t["stock"] = max(0, t["stock"] - n)
            o["taken"].append(dict(r, qty=n, sku_total=money(n * r["unit_price"])))
    for d in o["doors"]:
        S["doors"][d]["open"] = False
    o["state"] = "closed"

def sections(o, header, sub, note):
    skus = [{"name": r["name"], "qty": r["qty"]} for r in o["items"]]
    return {"SectionMain": {"Header": "Order %s" % o["order_id"]},
            "SectionStatus": {"Header": header, "SubHeader": sub, "Note": note, "UI_Header": header},
            "SectionSKU": {"Header": "Items in your order", "skus": skus}}

def doors_text(ds):
    return "Door %s" % ", ".join(str(d) for d in ds)

# ---- setup -------------------------------------------------------------------------------------
@route("/pingIMEI")
def ping_imei(q, b, h):
    return {"success": True, "data": {"env": S["env"], "imei": S["imei"]}}

@route("/getMachineId")
def machine_id(q, b, h):
    return {"IMEI": S["imei"], "vendor_phone": S["vendor_phone"], "camera_ip": S["camera_ip"]}

@route("/appCheckServer")
def check_server(q, b, h):
    return {"success": arg(q, b, "imei") == S["imei"]}

@route("/tabConfig")
def tab_config(q, b, h):
    return S["tab_config"] if arg(q, b, "imei") == S["imei"] else {}

@route("/getCameraIp")
def camera_ip(q, b, h):
    return {"success": True, "camera_ip": S["camera_ip"]}

# ---- camera ------------------------------------------------------------------------------------
@route("/startCam")
def start_cam(q, b, h):
    oid = arg(q, b, "order_id")
    if oid not in S["orders"]:
        return {"success": False, "message": "Unknown order %s" % oid}
    S["camera"]["recording"] = oid
    return {"success": True, "message": "Recording order %s" % oid}

@route("/stopCam")
def stop_cam(q, b, h):
    was, S["camera"]["recording"] = S["camera"]["recording"], None
    return {"success": True, "message": "Stopped" if was else "Camera was idle"}

@route("/pingCam")
def ping_cam(q, b, h):
    return {"success": True, "status": 1, "recording": S["camera"]["recording"] or ""}

def device(h):
    """The seed's update switch of whichever device was asked: the camera on its port, else the controller."""
    return S["updates"]["camera" if h.endswith(":%d" % S["camera_port"]) else "controller"]

@route("/isUpdateNeeded")
def update_needed(q, b, h):
    u = device(h)
    if u["needed"]:
        return {"status": 1, "message": "A software update is ready. Updating the machine..."}
    return {"status": 0, "message": "Update in progress" if u["updating"] else "Software is up to date"}

@route("/doUpdate")
def do_update(q, b, h):
    u = device(h)
    u["needed"], u["updating"] = False, True
    return {"status": 1, "message": "Update started"}

@route("/isUpdateDone")
def update_done(q, b, h):
    u = device(h)
    done, u["updating"] = u["updating"], False
    return {"status": 1, "message": "Update finished" if done else "No update was running"}

# ---- orders ------------------------------------------------------------------------------------
@route("/initTransaction")
def init_transaction(q, b, h):
    user, kind = arg(q, b, "user_id"), arg(q, b, "txnType", default="order")
    doors = [str(d) for d in enabled_doors()]
    if kind == "refill":
        if user not in S["refill_agents"]:
            return {"status": "false", "message": "%s is not a refill agent" % user}
        o = new_order(user, "refill", arg(q, b, "session_id"))
        return {"status": "true", "order_id": o["order_id"], "door_size": len(S["doors"]), "active_doors": doors}
    c = S["customers"].get(user)
    if c and c.get("disabled"):
        return err(20005, "This account is disabled")
    o = new_order(user, "order", arg(q, b, "session_id"))
    return {"rstatus": True, "order_id": o["order_id"], "door_size": len(S["doors"]), "active_doors": doors,
            "active_payment_gateways": S["payment_gateways"]}

@route("/updateProposedJson")
def update_proposed(q, b, h):
    o = order_of(q, b)
    if not o or o["type"] != "order":
        return {"res": False, "message": "Unknown order"}
    wanted = {}
    for s in b.get("skus", []) if isinstance(b, dict) else []:
        t = S["trays"].get(int(num(s.get("tray_id"), -1)))
        if not t or t["product"]["sku_id"] != int(num(s.get("skuid"), -1)):
            t = next((x for x in S["trays"].values() if x["product"]["sku_id"] == int(num(s.get("skuid"), -1))), None)
        if t and S["doors"][t["door_id"]]["enabled"]:
            wanted[t["tray_id"]] = wanted.get(t["tray_id"], 0) + int(num(s.get("qty")))
    o["user"] = arg(q, b, "userId", default=o["user"])
    rows = []
    for tid, qty in sorted(wanted.items()):
        t = S["trays"][tid]
        # offers are a customer's (handed out at login): an unknown user's order gets selling prices
        qty, offer = min(qty, t["stock"]), t["product"].get("offer") if o["user"] in S["customers"] else None
        cut = min(qty, offer["allowed_qty"]) if offer else 0
        if cut > 0:
            rows.append(row(t, cut, offer["offer_price"], offer))
        if qty - cut > 0:
            rows.append(row(t, qty - cut, t["product"]["selling_price"]))
    o["items"] = rows
    return {"res": True, "orderId": o["order_id"], "skus": rows,
            "total_amount": money(sum(r["sku_total"] for r in rows)),
            "bill_amount": money(sum(r["mrp"] * r["qty"] for r in rows))}

@route("/v2/getOrderByAccessCode")
def access_code(q, b, h):
    code = str(arg(q, b, "access_code"))
    ac = S["access_codes"].get(code)
    if not ac:
        return err(20004, "Invalid access code", status=False, msg="Invalid access code")
    o = S["orders"].get(S["codes"].get(code, ""))
    if o and o["state"] in ("closed", "completed"):
        return err(20004, "Access code already used", status=False, msg="Access code already used")
    if not o:
        o = new_order(ac["mobile"], "order", arg(q, b, "session_id"))
        o["prepaid"], S["codes"][code] = True, o["order_id"]
        o["items"] = [row(S["trays"][i["tray_id"]], i["qty"], S["trays"][i["tray_id"]]["product"]["selling_price"])
                      for i in ac["items"]]
    items = [{k: r[k] for k in ("name", "skuid", "door_id", "qty", "unit_price")} for r in o["items"]]
    data = {"access_code": code, "order_id": o["order_id"], "mobile": ac["mobile"],
            "proposed_sku_json": json.dumps(items),
            "invoice_bill": money(sum(r["sku_total"] for r in o["items"])),
            "bill_amount": money(sum(r["mrp"] * r["qty"] for r in o["items"]))}
    return {"rstatus": True, "status": True, "msg": "", "data": data}

@route("/processOrder")
def process_order(q, b, h):
    o = order_of(q, b)
    if not o:
        return err(20002, "Order not found", status="false")
    if o["type"] == "refill":
        for d in enabled_doors():
            S["doors"][d]["open"] = True
        o["state"] = "open"
        return {"status": "true", "message": "Doors %s unlocked for refill" % enabled_doors()}
    if not o["items"]:
        return err(20002, "No items in this order")
    if o["state"] in ("closed", "completed"):
        return err(20006, "Order already vended")
    c = S["customers"].get(o["user"], {})
    total = sum(r["sku_total"] for r in o["items"])
    if not (o["prepaid"] or (c.get("vip") and total <= c.get("vip_threshold", 200))):
        return err(20003, "Payment not received for order %s" % o["order_id"])
    if o["state"] == "new":
        o["doors"] = sorted({r["door_id"] for r in o["items"]})
        for d in o["doors"]:
            S["doors"][d]["open"] = True
        o["state"], o["polls"] = "open", 0
    text = doors_text(o["doors"]) + " open"
    return dict(sections(o, text, "Pick your items", "Close the door when you are done"),
                rstatus=True, delay=2000, voiceNote="Please pick your items and close the door")

@route("/getOrderStatus")
def order_status(q, b, h):
    o = order_of(q, b)
    if not o:
        return err(20002, "Order not found")
    if o["type"] == "refill":
        return refill_door_status(o, q, b)
    if o["state"] == "new":
        return err(20001, "Order not processed yet", delay=2000)
    if o["state"] == "open":
        o["polls"] += 1
        if o["polls"] <= OPEN_POLLS:
            return dict(sections(o, doors_text(o["doors"]) + " open", "Pick your items", "Close the door"),
                        rstatus=False, delay=2000, voiceNote="")
        vend(o)
        return dict(sections(o, doors_text(o["doors"]) + " closed", "Calculating your bill", ""),
                    rstatus=False, delay=1000, voiceNote="")
    return dict(sections(o, doors_text(o["doors"]) + " closed", "Thank you", ""),
                rstatus=True, delay=0, voiceNote="Thank you")

def refill_door_status(o, q, b):
    b = b if isinstance(b, dict) else {}
    ids = b.get("door_id", [])
    ds = [int(num(d)) for d in (ids if isinstance(ids, list) else [ids]) if int(num(d)) in S["doors"]]
    for d in ds:
        door = S["doors"][d]
        if b.get("door_open_init"):
            door["open"], door["polls"] = True, 0
        elif door["open"]:
            door["polls"] += 1
            door["open"] = door["polls"] <= OPEN_POLLS
    opened = [d for d in ds if S["doors"][d]["open"]]
    skus = [{"name": t["product"]["name"], "qty": t["stock"]} for t in S["trays"].values() if t["door_id"] in ds]
    text = doors_text(ds) + (" open" if opened else " closed")
    return {"rstatus": not opened, "delay": 2000, "voiceNote": "",
            "SectionMain": {"Header": "Refill order %s" % o["order_id"]},
            "SectionStatus": {"Header": text, "SubHeader": "Load the trays" if opened else "", "Note": ""},
            "SectionSKU": {"Header": "Stock in %s" % doors_text(ds), "skus": skus}}

@route("/invoiceOrder")
def invoice_order(q, b, h):
    o = order_of(q, b)
    if not o:
        return err(20002, "Order not found", success=False, message="Order not found")
    if o["type"] == "refill":
        content = b.get("content", []) if isinstance(b, dict) else []
        for item in content:
            t = S["trays"].get(int(num(item.get("tray_id"), -1)))
            if t:
                t["stock"] = int(num(item.get("quantity_on_tray"), t["stock"]))
        o["state"] = "completed"
        return {"success": True, "message": "Refill saved, %d tray(s) corrected" % len(content)}
    if o["state"] != "closed" and o["state"] != "completed":
        return err(20001, "Doors are still open", delay=2000)
    o["state"] = "completed"
    skus = [{k: r[k] for k in ("skuid", "name", "unit_price", "sku_total", "qty", "image_url")} for r in o["taken"]]
    return {"rstatus": True, "orderId": o["order_id"], "order_status": "Completed",
            "total_amount": money(sum(r["sku_total"] for r in o["taken"])), "skus": skus}

@route("/completeOrder")
def complete_order(q, b, h):
    o = order_of(q, b)
    if not o:
        return {"success": False, "rstatus": False, "message": "Order not found"}
    if o["type"] != "refill":
        o["state"] = "completed" if o["state"] == "closed" else o["state"]
        return {"rstatus": o["state"] == "completed", "success": o["state"] == "completed", "message": o["state"]}
    rid = str(arg(q, b, "refill_id"))
    plan = S["refill_agents"].get(o["user"], {}).get("refill_ids", {}).get(rid)
    if plan is None:
        return {"success": False, "message": "Refill id %s is not assigned to this agent" % rid}
    if rid in S["used_refill_ids"]:
        return {"success": False, "message": "Refill id %s was already used" % rid}
    S["used_refill_ids"].add(rid)
    for tid, n in plan.items():              # the agent loads the counted items onto the trays
        t = S["trays"][int(tid)]
        t["on_tray"] += n
        t["stock"] += n
    for d in S["doors"].values():
        d["open"] = False
    o["refill_id"] = rid
    mism = [{"tray_id": t["tray_id"], "sku_id": t["product"]["sku_id"], "sku_name": t["product"]["name"],
             "quantity_in_db": t["stock"], "quantity_on_tray": count_on(t)}
            for t in S["trays"].values() if count_on(t) != t["stock"]]
    return {"success": True, "tray_mismatches": mism,
            "message": "%d tray(s) do not match the counts" % len(mism) if mism else "Refill recorded"}

@route("/updateOrderId")
def update_order_id(q, b, h):
    old, new = str(arg(q, b, "order_id")), str(arg(q, b, "new_order_id"))
    if old not in S["orders"] or not new or new in S["orders"]:
        return {"status": False, "message": "Cannot rename order %s" % old}
    o = S["orders"].pop(old)
    o["order_id"], o["state"], o["polls"] = new, "new", 0
    S["orders"][new] = o
    return {"status": True, "order_id": new}

@route("/setUserForOrder")
def set_user(q, b, h):
    o, user = order_of(q, b), str(arg(q, b, "user_id"))
    if not o or not customer(user):
        return {"status": "false", "message": "Unknown order or user"}
    o["user"] = user
    return {"status": "true"}

@route("/getLoginLink")
def login_link(q, b, h):
    m = str(arg(q, b, "mobile"))
    if not (len(m) == 10 and m.isdigit()):
        return err(20007, "Enter a valid 10 digit mobile number")
    return {"rstatus": True, "message": "Login link sent to %s" % m}

@route("/getMachineProducts")
def machine_products(q, b, h):
    doors = []
    for d, door in sorted(S["doors"].items()):
        prods = []
        for t in (x for x in S["trays"].values() if x["door_id"] == d and door["enabled"]):
            p, off = t["product"], t["product"].get("offer") or {}
            prods.append({"tray_id": t["tray_id"], "sku_id": p["sku_id"], "name": p["name"], "image": p["image"],
                          "mrp": p["mrp"], "selling_price": p["selling_price"], "quantity": t["stock"],
                          "discount": int(round(100.0 * (p["mrp"] - p["selling_price"]) / p["mrp"])) if p["mrp"] else 0,
                          "offer_price": off.get("offer_price", 0), "offer_desc": off.get("offer_desc", "")})
        doors.append({"door_id": d, "products": prods})
    if not any(d["products"] for d in doors):
        return {"success": False, "message": "Machine down to reload stocks!"}
    return {"success": True, "message": "", "product_list": doors}

@route("/getImageUrl")
def image_urls(q, b, h):
    return {"success": "true", "data": [{"sku_id": str(t["product"]["sku_id"]), "image": t["product"]["image"]}
                                        for t in S["trays"].values()]}

@route("/productImage")
def product_image(q, b, h):
    """A plain placeholder image per product, at the address /getImageUrl gives."""
    sku = str(arg(q, b, "sku_id"))
    names = [t["product"]["name"] for t in S["trays"].values() if str(t["product"]["sku_id"]) == sku]
    return base64.b64decode(qr_png(names[0])) if names else {"success": False, "message": "No such product"}

# ---- logins ------------------------------------------------------------------------------------
@route("/initAuth")
def init_auth(q, b, h):
    user, kind = str(arg(q, b, "user_id")), arg(q, b, "txnType", default="order")
    known = user in S["refill_agents"] if kind == "refill" else customer(user) is not None
    if not known:
        return {"status": "FAILED", "message": "Unknown user %s" % user}
    S["pending_codes"][user] = str(random.randint(1000, 9999))
    return {"status": "SUCCESS", "message": "Code sent to %s" % user}

@route("/completeAuth")
def complete_auth(q, b, h):
    user, kind = str(arg(q, b, "user_id")), arg(q, b, "txnType", default="order")
    code = S["pending_codes"].get(user)
    if kind == "refill":
        agent = S["refill_agents"].get(user)
        if not agent or code is None:
            return {"success": "false", "message": "Call initAuth first for a refill agent"}
        ids = [r for r in agent["refill_ids"] if r not in S["used_refill_ids"]]
        return {"success": "true", "otp": int(code), "allowed": agent["allowed"], "refill_id": ids,
                "message": "Welcome %s" % agent["name"]}
    c = customer(user)
    if not c or code is None:
        return {"status": "FAILED", "message": "Call initAuth first"}
    has_mpin = bool(c.get("mpin"))
    vip_t = c.get("vip_threshold", 200)
    data = {"mpin": c["mpin"] if has_mpin else code, "isMpinEnabled": has_mpin,
            "type": "new" if c.get("new") else "old", "offers": offers(), "enableAutoOtp": "0",
            "isVipEnabled": bool(c.get("vip")), "isUserDisabled": bool(c.get("disabled")), "vipThreshold": vip_t,
            "pendingAmount": {"total_balance": c["wallet"], "post_paid_threshold": c["post_paid_threshold"]}}
    return {"status": "SUCCESS", "data": data, "isUserDisabled": bool(c.get("disabled")), "vipThreshold": vip_t}

@route("/setAuth")
def set_auth(q, b, h):
    user = str(arg(q, b, "user_id"))
    if not customer(user):
        return {"result": False, "message": "Unknown user"}
    S["pending_codes"][user] = str(random.randint(1000, 9999))
    return {"result": True, "mpin_otp": S["pending_codes"][user]}

@route("/completeSetAuth")
def complete_set_auth(q, b, h):
    user, mpin = str(arg(q, b, "user_id")), str(arg(q, b, "mpin"))
    c = customer(user)
    if not c or not (len(mpin) == 4 and mpin.isdigit()):
        return {"result": False, "message": "MPIN must be 4 digits"}
    c["mpin"] = mpin
    return {"result": True, "message": "MPIN set"}

@route("/getVipCardDetails")
def vip_card(q, b, h):  # this stand-in machine has no VIP card reader
    return {"status": "False", "msg": "Card reader not connected", "data": {"state": "CARD_NO_READER"}}

# ---- payments (billing services: never paid) ---------------------------------------------------
def qr_png(text):
    """A small grey-scale placeholder image derived from the text (not a scannable QR code)."""
    bits = "".join(format(x, "08b") for x in hashlib.sha512(text.encode()).digest())
    n, k = 21, 6
    rows = b"".join(b"\0" + bytes(0 if bits[y // k * n + x // k] == "1" else 255
                                  for x in range(n * k)) for y in range(n * k))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", n * k, n * k, 8, 0, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")
    return base64.b64encode(png).decode()

@route("/getWalletAmt")
def wallet(q, b, h):
    c = S["customers"].get(str(arg(q, b, "mobile")))
    if not c:
        return {"status": False, "message": "Unknown user"}
    return {"status": True, "data": {"total_balance": c["wallet"], "post_paid_threshold": c["post_paid_threshold"]}}

@route("/LazyPayEligibility")
def lazypay_eligibility(q, b, h):
    req = b[0] if isinstance(b, list) and b else (b or {})
    c = S["customers"].get(str(req.get("mobile", "")), {})
    kind = c.get("lazypay", "")
    return {"status": bool(kind), "type": kind or "not_eligible"}

@route("/getStoredCards")
def stored_cards(q, b, h):
    c = S["customers"].get(str(arg(q, b, "mobile")))
    if not c:
        return {"success": False, "message": "Unknown user"}
    return {"success": True, "stored_cards": c.get("cards", [])}

@route("/deleteCard")
def delete_card(q, b, h):
    tok = str(arg(q, b, "card_token"))
    for c in S["customers"].values():
        for card in c.get("cards", []):
            if card["card_token"] == tok:
                c["cards"].remove(card)
                return {"success": True, "message": "Card deleted"}
    return {"success": False, "message": "No card with that token"}

@route("/initPayment")
def init_payment(q, b, h):
    o, gw = order_of(q, b), str(arg(q, b, "payment_gateway"))
    if not o:
        return {"status": "FAILED", "message": "Order not found"}
    amount = num(arg(q, b, "pre_auth_amount"))
    o["gateway"] = gw
    if gw == "paytm":
        return {"status": "SUCCESS", "data": {"status": True, "timeout": 2,
                                              "img": qr_png("paytm:%s:%.2f" % (o["order_id"], amount))}}
    if gw == "phonepe":
        qr = "upi://pay?pa=%s@upi&pn=Vending&am=%.2f&tr=%s&cu=INR" % (S["vendor_phone"], amount, o["order_id"])
        return {"status": "SUCCESS", "data": {"success": True, "qr": qr, "timeout": 2}}
    if gw in ("juspay", "lazypay"):
        return {"status": "SUCCESS", "message": "Continue with %s" % gw}
    return {"status": "FAILED", "message": "%s debit declined" % (gw or "Payment")}

@route("/processPayment")
def process_payment(q, b, h):
    o, gw = order_of(q, b), str(arg(q, b, "payment_gateway"))
    if not o:
        return {"success": False, "status": False, "message": "Order not found"}
    if gw == "juspay":
        return {"success": True, "url": "http://%s/juspay?order_id=%s" % (h, o["order_id"])}
    return {"status": False, "success": False, "message": "%s payment declined" % gw}

@route("/juspay")
def card_page(q, b, h):
    oid = arg(q, b, "order_id")
    return ('<html><head><meta http-equiv="refresh" content="2;url=/juspayCapture?status=AUTHORIZATION_FAILED'
            '&order_id=%s"></head><body>Card payment for order %s declined.</body></html>' % (oid, oid))

@route("/juspayCapture")
def card_capture(q, b, h):
    return "<html><body>Payment %s for order %s.</body></html>" % (arg(q, b, "status"), arg(q, b, "order_id"))

@route("/getPaymentStatus")
def payment_status(q, b, h):
    o = order_of(q, b)
    if str(arg(q, b, "payment_gateway")) == "paytm":
        return {"status": False, "message": "Not paid yet" if o else "Order not found"}
    return {"status": "pending" if o else "failed", "message": "Not paid yet" if o else "Order not found"}

@route("/completePayment")
def complete_payment(q, b, h):
    return {"status": "FAILED", "message": "No payment received for order %s" % arg(q, b, "order_id")}

@route("/updatePaymentGateway")
def update_gateway(q, b, h):
    c = S["customers"].get(str(arg(q, b, "user_id")), {})
    return {"status": False, "message": "Wallet debit of Rs %s declined (balance Rs %s)"
            % (arg(q, b, "pre_auth"), c.get("wallet", 0))}

@route("/initPaymentAuth")
def init_payment_auth(q, b, h):
    c = S["customers"].get(str(arg(q, b, "user_id")), {})
    return {"status": bool(c.get("lazypay")), "message": "OTP sent" if c.get("lazypay") else "Not eligible"}

@route("/completePaymentAuth")
def complete_payment_auth(q, b, h):
    return {"status": "false", "message": "LazyPay could not validate the OTP"}

# ---- machine -----------------------------------------------------------------------------------
@route("/tare")
def tare_all(q, b, h):
    for t in S["trays"].values():
        t["offset"] = t["tray_weight"] + t["on_tray"] * t["unit_weight"]
    return {"success": True, "message": "%d trays tared" % len(S["trays"])}

@route("/tareTray")
def tare_tray(q, b, h):
    t = tray_of(q, b)
    if not t:
        return {"success": False, "message": "No such tray"}
    t["offset"] = t["tray_weight"] + t["on_tray"] * t["unit_weight"]
    return {"success": True, "message": "Tray %s tared" % t["tray_id"]}

@route("/calibrate")
def calibrate(q, b, h):
    t, w = tray_of(q, b), num(arg(q, b, "weight"))
    load = (t["tray_weight"] + t["on_tray"] * t["unit_weight"] - t["offset"]) if t else 0
    if not t or w <= 0 or load <= 0:
        return {"status": False, "message": "Put a known weight on a tared tray first"}
    t["scale"] = w / load
    return {"status": True, "message": "Tray %s now reads %s" % (t["tray_id"], reading(t))}

@route("/getTrayWeight")
def tray_weight(q, b, h):
    t = tray_of(q, b)
    return {"address": t["tray_id"], "weight": reading(t)} if t else {"success": False, "message": "No such tray"}

@route("/getActiveWeights")
def active_weights(q, b, h):
    d = int(num(arg(q, b, "door_id", "door", "id"), -1))
    return [{"tray_id": t["tray_id"], "expected_tray_weight": int(round(t["stock"] * t["unit_weight"])), "tray_weight": reading(t)}
            for t in S["trays"].values() if t["door_id"] == d]

@route("/getTrayData")
def tray_data(q, b, h):
    o = new_order("qty_correction", "refill", arg(q, b, "session_id"))
    data = [{"tray_id": t["tray_id"], "sku_id": t["product"]["sku_id"], "sku_name": t["product"]["name"],
             "quantity_in_db": t["stock"], "quantity_on_tray": count_on(t)} for t in S["trays"].values()]
    return {"success": True, "order_id": o["order_id"], "tray_data": data, "message": "%d trays" % len(data)}

def door_action(q, b, enable):
    d = int(num(arg(q, b, "door_id"), -1))
    if d not in S["doors"]:
        return {"success": False, "message": "Invalid Door number."}
    S["doors"][d]["enabled"] = enable
    return {"success": True, "message": "Door %d is %s" % (d, "enabled" if enable else "disabled")}

ROUTES["/enableDoor"] = lambda q, b, h: door_action(q, b, True)
ROUTES["/disableDoor"] = lambda q, b, h: door_action(q, b, False)

@route("/isDoorOpen")
def is_door_open(q, b, h):
    opened = [d for d, v in sorted(S["doors"].items()) if v["open"]]
    return {"door_close": not opened, "door_id": ",".join(map(str, opened))}

@route("/exitSettings", "/exitRefill")
def exit_mode(q, b, h):
    for d in S["doors"].values():
        d["open"] = False
    return {"success": True, "message": "Doors locked"}

# ---- cloud -------------------------------------------------------------------------------------
@route("/machine/setAppVersion")
def set_app_version(q, b, h):
    imei, ver = arg(q, b, "imei"), arg(q, b, "ver")
    S["app_versions"][imei] = ver
    return {"success": imei == S["imei"], "message": "Version %s noted for %s" % (ver, imei)}

@route("/machine/getAppUpgrade")
def app_upgrade(q, b, h):
    imei = arg(q, b, "imei")
    if imei != S["imei"]:
        return {"success": "false", "message": "Unknown machine %s" % imei}
    new = S.get("app_upgrade")                       # the seed's newer build, if it names one
    if new:
        return {"success": "true", "message": "Upgrade available",
                "data": {"update_version": str(new["version"]), "apk_name": new["apk_name"],
                         "upgrade_link": "http://%s/appBuild?apk_name=%s" % (h, new["apk_name"])}}
    ver = str(S["app_versions"].get(imei) or "0")    # the newest build is the one the machine runs
    return {"success": "true", "message": "No upgrade available",
            "data": {"update_version": ver, "upgrade_link": "", "apk_name": ""}}

@route("/appBuild")
def app_build(q, b, h):
    """The seed's newer build: a placeholder file (an empty zip archive), not an installable app."""
    return b"PK\x05\x06" + bytes(18)

@route("/status/updateTab")
def update_tab(q, b, h):
    S["reports"] = (S["reports"] + [{"imei": arg(q, b, "imei"), "at": time.time(), "status": b}])[-20:]
    return {"success": True}

@route("/status/capture")
def capture(q, b, h):
    return "True" if arg(q, b, "imei") == S["imei"] else "False"

@route("/payment/paytm/timeout", "/payment/phonepe/timeout")
def payment_timeout(q, b, h):
    for r in b if isinstance(b, list) else [b or {}]:
        o = S["orders"].get(str(r.get("orderId", "")))
        if o:
            o["payment_status"] = r.get("status", "timeout")
    return {"success": True}

# ---- server ------------------------------------------------------------------------------------
class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            b = json.loads(body) if body.strip() else {}
        except ValueError:
            b = {}
        fn = ROUTES.get(url.path.rstrip("/") or "/")
        if fn is None:
            code, out = 404, {"success": False, "message": "No such endpoint %s" % url.path}
        else:
            try:
                with LOCK:
                    code, out = 200, fn(parse_qs(url.query), b, "127.0.0.1:%d" % self.server.server_port)
            except Exception as e:  # a malformed request gets an error reply, never a dropped connection
                code, out = 500, {"success": False, "rstatus": False, "message": "%s: %s" % (type(e).__name__, e)}
        data = out if isinstance(out, bytes) else (out if isinstance(out, str) else json.dumps(out)).encode()
        kind = "application/octet-stream" if isinstance(out, bytes) else "text/html" if data.startswith(b"<html") \
            else "text/plain" if isinstance(out, str) else "application/json"
        self.send_response(code)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = handle_any

    def log_message(self, fmt, *a):
        sys.stderr.write("[%s:%d] %s\n" % (time.strftime("%H:%M:%S"), self.server.server_port, fmt % a))

def serve_ssh(port=22):
    """The Pi's SSH side, as the app's machine update uses it: the seed's login, and an exec request is
    answered by printing the command, which is not run (it fetches a script from outside and runs it
    with sudo), and exit status 0. Needs Debian's python3-paramiko; the host key is made at each start."""
    try:
        import paramiko
    except ImportError:
        print("no SSH side: paramiko is missing (apt-get install -y python3-paramiko; start with /usr/bin/python3)", flush=True)
        return
    key, login = paramiko.RSAKey.generate(2048), S["ssh_login"]

    class Pi(paramiko.ServerInterface):
        def __init__(self):
            self.command, self.asked = b"", threading.Event()

        def get_allowed_auths(self, user):
            return "password"

        def check_auth_password(self, user, password):
            ok = (user, password) == (login["user"], login["password"])
            return paramiko.AUTH_SUCCESSFUL if ok else paramiko.AUTH_FAILED

        def check_channel_request(self, kind, chanid):
            return paramiko.OPEN_SUCCEEDED if kind == "session" else paramiko.OPEN_FAILED_ADMINISTRATIVELY_PROHIBITED

        def check_channel_exec_request(self, channel, command):
            self.command = command
            self.asked.set()
            return True

    def session(conn):
        t, pi = paramiko.Transport(conn), Pi()
        t.add_server_key(key)
        t.start_server(server=pi)
        ch = t.accept(30)
        if ch and pi.asked.wait(30):
            print("ssh %s@127.0.0.1:%d exec (not run): %s" % (login["user"], port, pi.command.decode()), flush=True)
            ch.sendall(pi.command + b"\n")
            ch.send_exit_status(0)
            ch.close()

    listener = socket.create_server(("127.0.0.1", port))
    def accept():
        while True:
            threading.Thread(target=session, args=(listener.accept()[0],), daemon=True).start()
    threading.Thread(target=accept, daemon=True).start()
    print("SSH side on 127.0.0.1:%d (user %s)" % (port, login["user"]), flush=True)

def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("CONTROLLER_PORT", 5000))
    cam_port = int(sys.argv[2] if len(sys.argv) > 2 else os.environ.get("CAMERA_PORT", 8100))
    load(port, cam_port)
    servers = [ThreadingHTTPServer(("127.0.0.1", p), Handler) for p in (port, cam_port)]
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    serve_ssh()
    print("controller stand-in for %s on 127.0.0.1:%d (camera :%d)" % (S["imei"], port, cam_port), flush=True)
    try:
        servers[0].serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
