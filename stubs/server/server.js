// Stand-in chat server for the tests and the start of the app (stubs/server) - not the real backend.
// It speaks the protocol in notes/protocol.md: REST under /api and Socket.IO on one port, all data in
// memory (lost on exit). Uploaded files are served without auth under /u/<name>.
//
//   node server.js [port] [bind]      (or PORT=<port> BIND=<addr> node server.js; defaults 8080, 127.0.0.1)
//   Port 0 picks a free port; the first stdout line is "chat stand-in listening on http://<addr>:<port>".
//
// Facts the app and the tests rely on (the README states them too):
//   - Every new account starts with a wallet balance of 1000.00 金币, pay password "123456", 0 points.
//     There is no screen to set either.
//   - Passwords need at least 6 characters; a wrong one gets {code:401, message:"用户名或密码错误"}.
//   - One session per account: a new login (or register) sends "force_logout" to the sockets of the
//     older token, and a socket that connects with an older token is sent "force_logout" at once.
//     Older tokens keep working for REST.
//   - Envelope {code, message, data}, code 200 = success; logical errors are HTTP 200 with another code;
//     unknown paths are {code:404}. Times are unix seconds, except lottery record "ts" (ms).
//   - msg_type: 1 text, 2 image, 3 card, 4 video, 5 file, 6 red packet (content JSON
//     {pid,blessing,count,amt,ct}), 7 voice, 9 call record (content JSON {s,d}, from caller to callee).
//   - Wallet log types: "gift" (starting balance), "rp_send", "rp_grab", "lottery".
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');
const busboy = require('busboy');
const { attachCalls } = require('./calls');

const PORT = Number(process.argv[2] || process.env.PORT || 8080);
const BIND = process.argv[3] || process.env.BIND || '127.0.0.1';
const START_CENTS = 100000, PAY_PWD = '123456', PER_DAY = 10, LOTTERY_COST = 10, RECALL_LIMIT = 120;
const MSG_RP = 6, MEDIA = new Set([2, 4, 5, 7]);

// ---------- helpers ----------
const now = () => Math.floor(Date.now() / 1000);
const str = v => (v == null ? '' : String(v));
const int = (v, d = 0) => (v === '' || v == null || !Number.isFinite(+v) ? d : Math.trunc(+v));
const flag = v => (v === true || v === 1 || v === '1' || v === 'true' ? 1 : 0);
const yuan = c => Math.round(c) / 100;
const fix2 = c => (c / 100).toFixed(2);
const hash = (salt, pw) => crypto.createHash('sha256').update(salt + '\0' + pw).digest('hex');
const rnd = n => crypto.randomBytes(n).toString('hex');
const pad = n => String(n).padStart(2, '0');
const day = d => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
class E extends Error { constructor(code, message, extra) { super(message); this.body = { code, message, ...extra }; } }
const fail = (code, message, extra) => { throw new E(code, message, extra); };
const ok = (data, message = 'ok', extra) => ({ code: 200, message, data: data ?? {}, ...extra });
const abs = (host, p) => (!p ? '' : /^https?:\/\//.test(p) ? p : `http://${host}${p.startsWith('/') ? '' : '/'}${p}`);

// Section letter and a search key of initials for a name (Chinese by pinyin via ICU collation).
const PY_B = '阿八嚓哒妸发旮哈讥咔垃痳拏噢妑七呥扨它穵夕丫帀', PY_L = 'ABCDEFGHJKLMNOPQRSTWXYZ';
const zh = new Intl.Collator('zh-Hans-CN');
function letter(ch) {
  if (/[a-z0-9]/i.test(ch)) return /[a-z]/i.test(ch) ? ch.toUpperCase() : '#';
  if (!/[\u3400-\u9fff]/.test(ch)) return '#';
  let r = '#';
  for (let i = 0; i < PY_B.length && zh.compare(ch, PY_B[i]) >= 0; i++) r = PY_L[i];
  return r;
}
const pyOf = name => [...name].map(c => (/[\u3400-\u9fff]/.test(c) ? letter(c).toLowerCase() : c.toLowerCase())).join('');

// ---------- state ----------
const seq = { user: 10000, group: 100, msg: 0, req: 0, rp: 0, log: 0 };
const next = k => ++seq[k];
const users = new Map(), byName = new Map(), tokens = new Map();
const friends = new Map();   // uid -> Map(friendId -> {remark, pinned, since})
const requests = [];         // friend requests
const groups = new Map();    // gid -> {id,name,avatar,announcement,desc,owner_id,members:Map(uid->{role,alias,joined_at}),settings}
const messages = [], msgById = new Map();
const convs = new Map();     // uid -> Map("ct:peer" -> {ct,peer,unread,pinned,muted,hidden,cleared,t})
const pins = new Map();      // conversation pin key -> message id
const files = new Map();     // stored name -> {mime, buf}
const packets = new Map();   // red packets

const nameOf = u => (u ? u.nickname || u.username : '');
const fmap = uid => { let m = friends.get(uid); if (!m) friends.set(uid, m = new Map()); return m; };
const isFriend = (a, b) => fmap(a).has(b);
const remarkOf = (viewer, uid) => fmap(viewer).get(uid)?.remark || '';
const user = id => users.get(int(id)) || fail(404, '用户不存在');

function wallet(u, cents, type, remark) {
  u.balance += cents;
  if (cents > 0) u.total_in += cents; else u.total_out -= cents;
  u.wlogs.push({ id: next('log'), delta: yuan(cents), balance_after: yuan(u.balance), type, remark, created_at: now() });
}

// ---------- sockets (filled in below) ----------
let io = null;
const socketsOf = uid => (io ? [...(io.sockets.adapter.rooms.get('u:' + uid) || [])].map(id => io.sockets.sockets.get(id)).filter(Boolean) : []);
const online = uid => (users.get(uid) && !users.get(uid).away && socketsOf(uid).length ? 1 : 0);
// fn(socket) builds the payload per socket so URLs use the host that socket connected to.
function emitUser(uid, ev, fn, exceptId) {
  for (const s of socketsOf(uid)) if (s.id !== exceptId) s.emit(ev, typeof fn === 'function' ? fn(s) : fn);
}

// ---------- conversations and messages ----------
const ckey = (ct, peer) => `${ct}:${peer}`;
function conv(uid, ct, peer) {
  let m = convs.get(uid); if (!m) convs.set(uid, m = new Map());
  let c = m.get(ckey(ct, peer));
  if (!c) m.set(ckey(ct, peer), c = { ct, peer, unread: 0, pinned: 0, muted: 0, hidden: false, cleared: 0, t: now() });
  return c;
}
const participants = m => (m.chat_type === 2 ? [...(groups.get(m.to_id)?.members.keys() || [])] : [...new Set([m.from_id, m.to_id])]);
const peerFor = (m, uid) => (m.chat_type === 2 ? m.to_id : m.from_id === uid ? m.to_id : m.from_id);
const inConv = (m, uid, ct, peer) => m.chat_type === ct &&
  (ct === 2 ? m.to_id === peer : (m.from_id === uid && m.to_id === peer) || (m.from_id === peer && m.to_id === uid));
function visible(uid, ct, peer) {
  const cleared = convs.get(uid)?.get(ckey(ct, peer))?.cleared || 0;
  return messages.filter(m => m.id > cleared && inConv(m, uid, ct, peer));
}
const pinKey = (uid, ct, peer) => (ct === 2 ? `2:${peer}` : `1:${Math.min(uid, peer)}:${Math.max(uid, peer)}`);

function previewText(m) {
  if (!m) return '';
  if (m.recalled) return '消息已撤回';
  return { 2: '[图片]', 3: '[名片]', 4: '[视频]', 5: '[文件]', 6: '[红包]', 7: '[语音]', 9: '[语音通话]' }[m.msg_type] || m.content;
}
function msgOut(m, host) {
  const u = users.get(m.from_id), g = m.chat_type === 2 ? groups.get(m.to_id) : null;
  const media = c => (MEDIA.has(m.msg_type) && c.startsWith('/') ? abs(host, c) : c);
  const o = {
    id: m.id, from_id: m.from_id, to_id: m.to_id, chat_type: m.chat_type,
    msg_type: m.recalled ? 1 : m.msg_type, content: m.recalled ? '消息已撤回' : media(m.content),
    caption: m.recalled ? '' : m.caption, created_at: m.created_at, read_at: m.read_at,
    sys: m.sys || m.recalled, recalled: m.recalled ? 1 : 0, reply_to: m.reply_to, mentions: m.mentions,
    nickname: g?.members.get(m.from_id)?.alias || nameOf(u), avatar: abs(host, u?.avatar),
    client_id: m.client_id, temp_id: m.temp_id,
  };
  const r = m.reply_to ? msgById.get(m.reply_to) : null;
  if (r) o.reply = { id: r.id, from_id: r.from_id, nickname: nameOf(users.get(r.from_id)),
    msg_type: r.recalled ? 1 : r.msg_type, content: r.recalled ? '消息已撤回' : r.content };
  return o;
}
// Stores a message and fans it out: every participant's sockets (the sender's too) get "message",
// receivers get +1 unread, and a hidden conversation shows again.
function post(fields, extraTargets = []) {
  const m = { id: next('msg'), msg_type: 1, content: '', caption: '', created_at: now(), read_at: 0, sys: false,
    reply_to: 0, mentions: [], client_id: '', temp_id: 0, recalled: false, ...fields };
  messages.push(m); msgById.set(m.id, m);
  for (const uid of new Set([...participants(m), ...extraTargets])) {
    if (!users.has(uid)) continue;
    const c = conv(uid, m.chat_type, peerFor(m, uid));
    c.hidden = false; c.t = m.created_at;
    if (uid !== m.from_id) c.unread++;
    emitUser(uid, 'message', s => msgOut(m, s.data.host));
  }
  return m;
}
const sysMsg = (gid, actor, text, extra) => post({ chat_type: 2, from_id: actor, to_id: gid, content: text, sys: true }, extra);

function checkPeer(uid, ct, peer) {
  if (ct === 2) { const g = groups.get(peer) || fail(404, '群聊不存在'); if (!g.members.has(uid)) fail(403, '你不在该群聊中'); return g; }
  return user(peer);
}
function markRead(uid, ct, peer) {
  conv(uid, ct, peer).unread = 0;
  if (ct !== 1) return;
  const t = now();
  for (const m of messages) if (m.chat_type === 1 && m.from_id === peer && m.to_id === uid && !m.read_at) m.read_at = t;
  users.get(uid).missed = 0;
  emitUser(peer, 'read', { chat_type: 1, user_id: uid, reader_id: uid, peer_id: uid, read_at: t });
}
function recall(uid, id) {
  const m = msgById.get(int(id)) || fail(404, '消息不存在');
  if (m.from_id !== uid) fail(403, '只能撤回自己的消息');
  if (m.recalled) fail(409, '消息已撤回');
  if (now() - m.created_at > RECALL_LIMIT) fail(400, '超过2分钟的消息不能撤回');
  m.recalled = true;
  if (pins.get(pinKey(uid, m.chat_type, peerFor(m, uid))) === m.id) pins.delete(pinKey(uid, m.chat_type, peerFor(m, uid)));
  for (const p of participants(m))
    emitUser(p, 'recall', { id: m.id, chat_type: m.chat_type, from_id: m.from_id, to_id: m.to_id, peer_id: peerFor(m, p) });
  return ok({ id: m.id }, '已撤回');
}
function send(me, p) {
  const ct = int(p.chat_type, 1) === 2 ? 2 : 1, to = int(p.to_id || p.peer_id), mt = int(p.msg_type, 1);
  const content = str(p.content), caption = str(p.caption || p.payload);
  const g = checkPeer(me.id, ct, to);
  if (ct === 2 && g.settings.mute_all && !g.members.get(me.id).role) fail(403, '全员禁言中，只有群主和管理员可以发言');
  if (!content.trim()) fail(400, '消息内容不能为空');
  if (content.length > 20000) fail(400, '消息太长');
  const client_id = str(p.client_id), temp_id = int(p.temp_id);
  const dup = (client_id || temp_id) && messages.find(m => m.from_id === me.id &&
    ((client_id && m.client_id === client_id) || (temp_id && m.temp_id === temp_id)));
  if (dup) return dup;
  let reply_to = int(p.reply_to);
  if (reply_to && !(msgById.has(reply_to) && inConv(msgById.get(reply_to), me.id, ct, to))) reply_to = 0;
  const mentions = (Array.isArray(p.mentions) ? p.mentions : []).map(x => int(x)).filter(x => x > 0);
  return post({ chat_type: ct, from_id: me.id, to_id: to, msg_type: mt, content, caption, reply_to, mentions, client_id, temp_id });
}
function forward(me, p) {
  const src = msgById.get(int(p.msg_id || p.id)) || fail(404, '消息不存在');
  if (!participants(src).includes(me.id) || src.recalled || src.sys) fail(403, '该消息不能转发');
  return send(me, { chat_type: p.chat_type, to_id: p.to_id, msg_type: src.msg_type, content: src.content, caption: src.caption });
}
function togglePin(me, p) {
  const m = msgById.get(int(p.id)) || fail(404, '消息不存在');
  const ct = int(p.chat_type, m.chat_type) === 2 ? 2 : 1, to = int(p.to_id) || peerFor(m, me.id);
  checkPeer(me.id, ct, to);
  if (!inConv(m, me.id, ct, to) || m.recalled) fail(400, '该消息不能置顶');
  const k = pinKey(me.id, ct, to), unpin = pins.get(k) === m.id;
  if (unpin) pins.delete(k); else pins.set(k, m.id);
  const targets = ct === 2 ? [...groups.get(to).members.keys()] : [me.id, to];
  for (const uid of targets) emitUser(uid, 'pinned', s => {
    const o = { chat_type: ct, to_id: ct === 2 ? to : uid === me.id ? to : me.id, id: m.id, pinned: unpin ? 0 : 1, by: me.id };
    if (!unpin) o.msg = msgOut(m, s.data.host);
    return o;
  });
  return ok({ id: m.id, pinned: unpin ? 0 : 1 }, unpin ? '已取消置顶' : '已置顶');
}
function recentRows(me, host) {
  const rows = [];
  for (const c of (convs.get(me.id) || new Map()).values()) {
    if (c.hidden) continue;
    const g = c.ct === 2 ? groups.get(c.peer) : null, pu = c.ct === 1 ? users.get(c.peer) : null;
    if (c.ct === 2 ? !g || !g.members.has(me.id) : !pu) continue;
    const vis = visible(me.id, c.ct, c.peer), last = vis[vis.length - 1];
    const name = g ? g.name : remarkOf(me.id, pu.id) || nameOf(pu);
    const raw = last && !last.recalled && [1, 2, 3, 4, 5, 7].includes(last.msg_type);
    rows.push({
      id: last ? last.id : 0, peer_id: c.peer, chat_type: c.ct, name, avatar: abs(host, g ? g.avatar : pu.avatar),
      group_name: g ? g.name : '', last_msg: previewText(last), last_time: last ? last.created_at : c.t,
      peer_nickname: g ? g.name : nameOf(pu), peer_remark: g ? '' : remarkOf(me.id, pu.id), peer_username: g ? '' : pu.username,
      peer_avatar: abs(host, g ? g.avatar : pu.avatar), peer_online: g ? 0 : online(pu.id),
      msg_type: last ? (last.recalled ? 1 : last.msg_type) : 1,
      content: raw ? (MEDIA.has(last.msg_type) && last.content.startsWith('/') ? abs(host, last.content) : last.content) : previewText(last),
      created_at: last ? last.created_at : c.t, from_id: last ? last.from_id : 0,
      unread: c.unread, pinned: c.pinned, muted: c.muted, member_count: g ? g.members.size : 0,
    });
  }
  return rows.sort((a, b) => b.pinned - a.pinned || b.last_time - a.last_time || b.id - a.id);
}
function historyReply(me, ct, peer, p, host) {
  checkPeer(me.id, ct, peer);
  const limit = Math.min(Math.max(int(p.limit, 50), 1), 500), before = int(p.before_id);
  let list = visible(me.id, ct, peer);
  if (before > 0) list = list.filter(m => m.id < before);
  const r = ok(list.slice(-limit).map(m => msgOut(m, host)), 'ok', { has_more: list.length > limit });
  const pm = msgById.get(pins.get(pinKey(me.id, ct, peer)));
  if (pm && !pm.recalled) r.pinned = msgOut(pm, host);
  return r;
}

// ---------- users ----------
function session(u, host) {
  const token = rnd(24);
  u.token = token; tokens.set(token, u.id);
  for (const s of socketsOf(u.id)) if (s.data.token !== token) kick(s);
  return { id: u.id, token, nickname: nameOf(u), username: u.username, avatar: abs(host, u.avatar) };
}
function profile(u, host, viewer) {
  const o = { id: u.id, username: u.username, nickname: nameOf(u), avatar: abs(host, u.avatar), signature: u.signature, online: online(u.id) };
  if (viewer && viewer.id !== u.id) Object.assign(o, { remark: remarkOf(viewer.id, u.id), is_friend: isFriend(viewer.id, u.id) ? 1 : 0 });
  else Object.assign(o, { name: nameOf(u), invite: u.invite, created_at: u.created_at, points: u.points, balance: yuan(u.balance) });
  return o;
}
function friendRow(me, f, host) {
  const u = users.get(f.id), rel = fmap(me.id).get(f.id), shown = rel.remark || nameOf(u);
  return { id: u.id, remark: rel.remark, nickname: nameOf(u), username: u.username, avatar: abs(host, u.avatar),
    signature: u.signature, online: online(u.id), py: pyOf(shown), initial: letter(shown[0] || '#'), region: '', pinned: rel.pinned };
}
function befriend(a, b) { const t = now(); fmap(a).set(b, { remark: '', pinned: 0, since: t }); fmap(b).set(a, { remark: '', pinned: 0, since: t }); }

// ---------- groups ----------
const DEFAULT_SETTINGS = { mute_all: 0, allow_invite: 1, allow_addfriend: 1, show_members: 1, allow_card: 1,
  allowFriend: 1, allowTemp: 1, allowAtAll: 0, allowAlias: 1 };
function group(me, id, manage) {
  const g = groups.get(int(id)) || fail(404, '群聊不存在');
  const mine = g.members.get(me.id) || fail(403, '你不在该群聊中');
  if (manage && !mine.role) fail(403, '只有群主或管理员可以操作');
  return g;
}
function groupOut(g, me, host) {
  const my = g.members.get(me.id)?.role || 0;
  return { id: g.id, name: g.name, avatar: abs(host, g.avatar), announcement: g.announcement, ann: g.announcement, desc: g.desc,
    member_count: g.members.size, members: g.members.size, owner_id: g.owner_id, role: my, my_role: my,
    can_manage: my >= 1, settings: { ...g.settings }, created_at: g.created_at };
}
const ids = p => [...new Set((Array.isArray(p.user_ids) ? p.user_ids : [p.user_id]).map(x => int(x)).filter(x => x > 0))];
function createGroup(me, p) {
  const name = str(p.name).trim();
  if (!name) fail(400, '请输入群名称');
  if (name.length > 64) fail(400, '群名称太长');
  const g = { id: next('group'), name, avatar: '', announcement: '', desc: str(p.description || p.desc), owner_id: me.id,
    members: new Map([[me.id, { role: 1, alias: '', joined_at: now() }]]), settings: { ...DEFAULT_SETTINGS }, created_at: now() };
  groups.set(g.id, g);
  const add = ids(p).filter(uid => users.has(uid) && uid !== me.id);
  for (const uid of add) g.members.set(uid, { role: 0, alias: '', joined_at: now() });
  sysMsg(g.id, me.id, `${nameOf(me)} 创建了群聊` + (add.length ? `，并邀请 ${add.map(i => nameOf(users.get(i))).join('、')} 加入` : ''));
  return g;
}

// ---------- red packets ----------
function rpSend(me, p) {
  const pwd = str(p.pay_pwd);
  if (!pwd) fail(400, '请输入支付密码', { need_paypwd: 1 });
  if (hash(me.salt, pwd) !== me.pay_pwd) fail(403, '支付密码不正确', { need_paypwd: 1 });
  const ct = int(p.chat_type, 1) === 2 ? 2 : 1, to = int(p.to_id), cents = Math.round(Number(p.amount) * 100);
  const count = ct === 1 ? 1 : int(p.count, 1);
  checkPeer(me.id, ct, to);
  if (ct === 1 && to === me.id) fail(400, '不能给自己发红包');
  if (!(cents > 0)) fail(400, '请输入红包金额');
  if (count < 1 || count > 100) fail(400, '红包个数需在1到100之间');
  if (cents < count) fail(400, '每个红包至少0.01金币');
  if (cents > 20000000) fail(400, '单个红包金额过大');
  if (me.balance < cents) fail(402, `余额不足，当前余额 ${fix2(me.balance)} 金币`);
  const blessing = str(p.blessing).trim() || '恭喜发财，大吉大利';
  const rp = { id: next('rp'), from: me.id, ct, to, cents, count, left: cents, blessing, type: int(p.type, 1), grabs: [], created_at: now() };
  packets.set(rp.id, rp);
  wallet(me, -cents, 'rp_send', ct === 2 ? '发群红包' : '发红包');
  rp.msg = post({ chat_type: ct, from_id: me.id, to_id: to, msg_type: MSG_RP,
    content: JSON.stringify({ pid: rp.id, blessing, count, amt: yuan(cents), ct }) });
  return rp;
}
function rpGrab(me, pid) {
  const rp = packets.get(int(pid)) || fail(404, '红包不存在');
  if (rp.ct === 1 ? ![rp.from, rp.to].includes(me.id) : !groups.get(rp.to)?.members.has(me.id)) fail(403, '你不能领取这个红包');
  if (rp.ct === 1 && rp.from === me.id) fail(403, '不能领取自己发的红包');
  const had = rp.grabs.find(x => x.uid === me.id);
  if (had) fail(409, '你已经领过这个红包了', { data: { amount: yuan(had.cents) } });
  const n = rp.count - rp.grabs.length;
  if (n <= 0) fail(410, '红包已被抢完');
  // Random split ("double average"): each grab gets 0.01 .. 2x the remaining average, the last gets the rest.
  const cents = n === 1 ? rp.left : Math.max(1, Math.min(rp.left - (n - 1), 1 + Math.floor(Math.random() * Math.max(1, Math.floor(2 * rp.left / n) - 1))));
  rp.left -= cents;
  rp.grabs.push({ uid: me.id, cents, time: now() });
  wallet(me, cents, 'rp_grab', `领取 ${nameOf(users.get(rp.from))} 的红包`);
  const text = rp.from === me.id ? `${nameOf(me)} 领取了自己的红包` : `${nameOf(me)} 领取了 ${nameOf(users.get(rp.from))} 的红包`;
  post({ chat_type: rp.ct, from_id: me.id, to_id: rp.ct === 2 ? rp.to : rp.from, content: text, sys: true });
  return ok({ pid: rp.id, amount: yuan(cents), balance: yuan(me.balance), got: rp.grabs.length, count: rp.count }, '已存入金币余额');
}
const best = rp => (rp.grabs.length === rp.count && rp.count > 1 ? rp.grabs.reduce((a, b) => (b.cents > a.cents ? b : a)).uid : 0);

// ---------- check-in and lottery ----------
function checkinStatus(u) {
  const d = new Date(), today = day(d), month = today.slice(0, 7);
  let streak = 0;
  const c = new Date(d); if (!u.checkins.has(today)) c.setDate(c.getDate() - 1);
  while (u.checkins.has(day(c))) { streak++; c.setDate(c.getDate() - 1); }
  const signed = [...u.checkins].filter(s => s.startsWith(month)).map(s => ({ d: +s.slice(8) })).sort((a, b) => a.d - b.d);
  return { per_day: PER_DAY, today_points: PER_DAY, signed_today: u.checkins.has(today), streak, total_points: u.points,
    month, month_days: new Date(d.getFullYear(), d.getMonth() + 1, 0).getDate(), month_points: signed.length * PER_DAY, month_signed: signed };
}
const PRIZES = ['谢谢参与', '5积分', '1元', '10积分', '谢谢参与', '2元', '20积分', '50积分'];
const WEIGHTS = [25, 25, 8, 15, 20, 4, 2, 1];
function spin(u) {
  if (u.points < LOTTERY_COST) fail(400, `积分不足，每次抽奖需要 ${LOTTERY_COST} 积分`);
  u.points -= LOTTERY_COST;
  let r = Math.random() * WEIGHTS.reduce((a, b) => a + b), index = 0;
  while ((r -= WEIGHTS[index]) > 0) index++;
  const prize = PRIZES[index], pts = /^(\d+)积分$/.exec(prize), coins = /^(\d+)元$/.exec(prize);
  if (pts) u.points += +pts[1];
  if (coins) wallet(u, +coins[1] * 100, 'lottery', `抽奖获得 ${prize}`);
  const t = new Date();
  u.lottery.unshift({ time: `${pad(t.getMonth() + 1)}-${pad(t.getDate())} ${pad(t.getHours())}:${pad(t.getMinutes())}`, ts: t.getTime(), prize });
  return ok({ index, prize, balance: u.points }, prize === '谢谢参与' ? '谢谢参与' : `恭喜抽中 ${prize}`);
}

// ---------- uploads ----------
const MIME = { jpg: 'image/jpeg', jpeg: 'image/jpeg', png: 'image/png', gif: 'image/gif', webp: 'image/webp', bmp: 'image/bmp',
  mp4: 'video/mp4', '3gp': 'video/3gpp', webm: 'video/webm', mov: 'video/quicktime', m4a: 'audio/mp4', aac: 'audio/aac',
  amr: 'audio/amr', mp3: 'audio/mpeg', ogg: 'audio/ogg', wav: 'audio/wav', opus: 'audio/opus', pdf: 'application/pdf',
  txt: 'text/plain; charset=utf-8', json: 'application/json', zip: 'application/zip' };
function storeFile(f) {
  let ext = (/\.([A-Za-z0-9]{1,8})$/.exec(f.filename || '') || [])[1]?.toLowerCase();
  if (!ext) ext = Object.keys(MIME).find(k => MIME[k] === f.mime) || 'bin';
  const mime = f.mime && f.mime !== 'application/octet-stream' ? f.mime : MIME[ext] || 'application/octet-stream';
  const name = `${rnd(8)}.${ext}`;
  files.set(name, { mime, buf: f.buf });
  const msg_type = mime.startsWith('image/') ? 2 : mime.startsWith('video/') ? 4 : mime.startsWith('audio/') ? 7 : 5;
  return { name, path: `/u/${name}`, mime, size: f.buf.length, msg_type, filename: f.filename || name };
}
function uploadReply(me, x, field) {
  const f = x.files.find(f => f.field === field) || x.files[0] || fail(400, '没有收到文件');
  const s = storeFile(f), url = abs(x.host, s.path);
  if (field === 'avatar' || /^avatar_/.test(f.filename || '')) me.avatar = s.path;
  const data = { url, path: s.path, msg_type: s.msg_type, name: s.name, filename: s.filename, size: s.size, mime: s.mime };
  if (me.avatar === s.path) data.avatar = url;
  return ok(data, 'ok', { url, path: s.path, msg_type: s.msg_type, ...(data.avatar ? { avatar: url } : {}) });
}
function serveFile(req, res, name) {
  const f = files.get(decodeURIComponent(name));
  if (!f) return sendJson(res, { code: 404, message: '文件不存在' }, 404);
  const size = f.buf.length, m = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  let start = 0, end = size - 1, status = 200;
  if (m && size) {
    start = m[1] ? +m[1] : Math.max(0, size - +m[2]); end = m[1] && m[2] ? Math.min(+m[2], size - 1) : size - 1;
    if (start > end || start >= size) { res.writeHead(416, { 'Content-Range': `bytes */${size}` }); return res.end(); }
    status = 206;
  }
  const h = { 'Content-Type': f.mime, 'Content-Length': end - start + 1, 'Accept-Ranges': 'bytes', 'Cache-Control': 'public, max-age=86400' };
  if (status === 206) h['Content-Range'] = `bytes ${start}-${end}/${size}`;
  res.writeHead(status, h);
  res.end(req.method === 'HEAD' ? undefined : f.buf.subarray(start, end + 1));
}

// ---------- REST routes: path -> handler(x) with x = {me, p (query + body), host, files} ----------
const PUBLIC = new Set(['/health', '/auth/login', '/auth/register']);
const R = {
  '/health': () => ok({ time: now() }),
  '/auth/register': x => {
    const username = str(x.p.username).trim(), password = str(x.p.password);
    if (!/^\S{2,32}$/.test(username)) fail(400, '账号需为2到32个字符，不能有空格');
    if (password.length < 6) fail(400, '密码至少6位');
    if (byName.has(username)) fail(409, '该账号已被注册');
    const salt = rnd(8);
    const u = { id: next('user'), username, nickname: username, avatar: '', signature: '', invite: str(x.p.invite).trim(),
      salt, pwd: hash(salt, password), pay_pwd: hash(salt, PAY_PWD), created_at: now(), away: false, token: '',
      balance: 0, total_in: 0, total_out: 0, wlogs: [], points: 0, checkins: new Set(), lottery: [], push: null, missed: 0, pendingMissed: [] };
    users.set(u.id, u); byName.set(username, u);
    wallet(u, START_CENTS, 'gift', '新用户赠送');
    return ok(session(u, x.host), '注册成功');
  },
  '/auth/login': x => {
    const u = byName.get(str(x.p.username).trim());
    if (!u || hash(u.salt, str(x.p.password)) !== u.pwd) fail(401, '用户名或密码错误');
    return ok(session(u, x.host), '登录成功');
  },
  '/user/profile': x => ok(profile(x.p.id ? user(x.p.id) : x.me, x.host, x.me)),
  '/user/update': x => {
    const u = x.me, p = x.p;
    if ('nickname' in p) { const n = str(p.nickname).trim(); if (!n || n.length > 32) fail(400, '昵称需为1到32个字符'); u.nickname = n; }
    if ('signature' in p) { const s = str(p.signature); if (s.length > 100) fail(400, '签名最多100个字符'); u.signature = s; }
    if ('avatar' in p) u.avatar = str(p.avatar);
    return ok(profile(u, x.host), '已保存');
  },
  '/user/password': x => {
    if (hash(x.me.salt, str(x.p.old)) !== x.me.pwd) fail(400, '原密码错误');
    if (str(x.p.new).length < 6) fail(400, '新密码至少6位');
    x.me.pwd = hash(x.me.salt, str(x.p.new));
    return ok(null, 'ok');
  },
  '/user/avatar': x => uploadReply(x.me, x, 'avatar'),
  '/upload': x => uploadReply(x.me, x, 'file'),
  '/user/away': x => { x.me.away = true; return ok({ online: 0 }); },
  '/user/back': x => { x.me.away = false; return ok({ online: online(x.me.id) }); },
  '/user/search': x => {
    const kw = str(x.p.keyword || x.p.kw).trim();
    const hits = kw ? [...users.values()].filter(u => String(u.id) === kw || u.username === kw) : [];
    return ok(hits.map(u => profile(u, x.host, x.me)));
  },

  '/friend/list': x => ok([...fmap(x.me.id).keys()].filter(id => users.has(id)).map(id => friendRow(x.me, { id }, x.host))
    .sort((a, b) => (a.initial === '#') - (b.initial === '#') || a.initial.localeCompare(b.initial) || a.py.localeCompare(b.py))),
  '/friend/requests': x => ok(requests.filter(r => r.to_uid === x.me.id).slice().reverse().map(r => {
    const u = users.get(r.from_uid);
    return { id: r.id, from_uid: r.from_uid, to_uid: r.to_uid, nickname: nameOf(u), username: u.username, avatar: abs(x.host, u.avatar),
      message: r.message, created_at: r.created_at, status: r.status };
  })),
  '/friend/request': x => {
    const to = user(x.p.to_id), me = x.me;
    if (to.id === me.id) fail(400, '不能添加自己为好友');
    if (isFriend(me.id, to.id)) fail(409, '你们已经是好友了');
    const back = requests.find(r => r.from_uid === to.id && r.to_uid === me.id && r.status === 0);
    if (back) { back.status = 1; befriend(me.id, to.id); return ok({ id: back.id, friend: 1 }, '对方也申请了你，已互相添加为好友'); }
    let r = requests.find(r => r.from_uid === me.id && r.to_uid === to.id && r.status === 0);
    if (!r) requests.push(r = { id: next('req'), from_uid: me.id, to_uid: to.id, status: 0 });
    Object.assign(r, { message: str(x.p.message).trim() || '你好，加个好友', created_at: now() });
    emitUser(to.id, 'friend_request', { id: r.id, from_uid: me.id, nickname: nameOf(me), message: r.message });
    return ok({ id: r.id }, '好友申请已发送');
  },
  '/friend/respond': x => {
    const r = requests.find(r => r.id === int(x.p.request_id || x.p.id) && r.to_uid === x.me.id) || fail(404, '申请不存在');
    if (r.status !== 0) fail(409, '该申请已处理');
    const yes = flag(x.p.accept) || x.p.action === 'accept';
    r.status = yes ? 1 : 2;
    if (yes) befriend(r.from_uid, r.to_uid);
    return ok({ id: r.id, status: r.status }, yes ? '已添加为好友' : '已拒绝');
  },
  '/friend/remark': x => {
    const rel = fmap(x.me.id).get(int(x.p.friend_id)) || fail(404, '对方不是你的好友');
    const remark = str(x.p.remark).trim();
    if (remark.length > 32) fail(400, '备注最多32个字符');
    rel.remark = remark;
    return ok({ friend_id: int(x.p.friend_id), remark }, '已保存');
  },

  '/message/recent': x => ok(recentRows(x.me, x.host)),
  '/conv/set': x => {
    const ct = int(x.p.chat_type, 1) === 2 ? 2 : 1, peer = int(x.p.peer_id);
    checkPeer(x.me.id, ct, peer);
    const c = conv(x.me.id, ct, peer);
    if ('pinned' in x.p) c.pinned = flag(x.p.pinned);
    if ('muted' in x.p) c.muted = flag(x.p.muted);
    return ok({ peer_id: peer, chat_type: ct, pinned: c.pinned, muted: c.muted });
  },
  '/conv/clear': x => {
    const ct = int(x.p.chat_type, 1) === 2 ? 2 : 1, peer = int(x.p.peer_id), c = conv(x.me.id, ct, peer);
    c.cleared = seq.msg; c.unread = 0;
    return ok(null, '已清空聊天记录');
  },
  '/conv/hide': x => {
    const ct = int(x.p.chat_type, 1) === 2 ? 2 : 1, c = conv(x.me.id, ct, int(x.p.peer_id));
    c.hidden = true; c.unread = 0;
    return ok(null, '已删除');
  },
  '/message/read': x => { const ct = int(x.p.chat_type, 1) === 2 ? 2 : 1; markRead(x.me.id, ct, int(x.p.peer_id)); return ok(null); },
  '/message/send': x => ok(msgOut(send(x.me, x.p), x.host)),
  '/message/history': x => historyReply(x.me, int(x.p.chat_type, 1) === 2 ? 2 : 1, int(x.p.peer_id || x.p.group_id), x.p, x.host),
  '/message/group_history': x => historyReply(x.me, 2, int(x.p.group_id || x.p.peer_id), x.p, x.host),
  '/message/search': x => {
    const ct = int(x.p.chat_type, 1) === 2 ? 2 : 1, peer = int(x.p.peer_id), kw = str(x.p.kw || x.p.keyword).trim().toLowerCase();
    checkPeer(x.me.id, ct, peer);
    if (!kw) return ok([]);
    return ok(visible(x.me.id, ct, peer).filter(m => !m.recalled && !m.sys &&
      ((m.msg_type === 1 && m.content.toLowerCase().includes(kw)) || m.caption.toLowerCase().includes(kw)))
      .reverse().slice(0, 200).map(m => msgOut(m, x.host)));
  },

  '/group/create': x => { const g = createGroup(x.me, x.p); return ok(groupOut(g, x.me, x.host), '创建成功', { id: g.id }); },
  '/group/list': x => ok([...groups.values()].filter(g => g.members.has(x.me.id)).map(g => groupOut(g, x.me, x.host))),
  '/group/info': x => ok(groupOut(group(x.me, x.p.id || x.p.group_id), x.me, x.host)),
  '/group/members': x => {
    const g = group(x.me, x.p.id || x.p.group_id);
    const rank = r => (r === 1 ? 0 : r === 2 ? 1 : 2);
    return ok([...g.members.entries()].map(([id, m]) => ({ id, m, u: users.get(id) }))
      .sort((a, b) => rank(a.m.role) - rank(b.m.role) || a.m.joined_at - b.m.joined_at || a.id - b.id)
      .map(({ id, m, u }) => ({ id, group_nickname: m.alias, nickname: nameOf(u), username: u.username, avatar: abs(x.host, u.avatar),
        role: m.role, online: online(id), remark: remarkOf(x.me.id, id), joined_at: m.joined_at })));
  },
  '/group/update': x => {
    const g = group(x.me, x.p.group_id, true), done = [];
    if ('name' in x.p) {
      const n = str(x.p.name).trim();
      if (!n || n.length > 30) fail(400, '群名称需为1到30个字符');
      if (n !== g.name) { g.name = n; done.push(`修改群名为“${n}”`); }
    }
    if ('announcement' in x.p || 'ann' in x.p) { g.announcement = str(x.p.announcement ?? x.p.ann); done.push('更新了群公告'); }
    if ('desc' in x.p) g.desc = str(x.p.desc);
    if ('avatar' in x.p) g.avatar = str(x.p.avatar);
    if (done.length) sysMsg(g.id, x.me.id, `${nameOf(x.me)} ${done.join('，')}`);
    return ok(groupOut(g, x.me, x.host), '已保存');
  },
  '/group/invite': x => {
    const g = group(x.me, x.p.group_id);
    if (!g.settings.allow_invite && !g.members.get(x.me.id).role) fail(403, '群主已关闭成员邀请');
    const add = ids(x.p).map(id => user(id)).filter(u => !g.members.has(u.id));
    if (!add.length) fail(409, '对方已在群聊中');
    for (const u of add) g.members.set(u.id, { role: 0, alias: '', joined_at: now() });
    sysMsg(g.id, x.me.id, `${nameOf(x.me)} 邀请 ${add.map(nameOf).join('、')} 加入了群聊`);
    return ok({ added: add.map(u => u.id), member_count: g.members.size }, '邀请成功');
  },
  '/group/kick': x => {
    const g = group(x.me, x.p.group_id, true), myRole = g.members.get(x.me.id).role, out = [];
    for (const uid of ids(x.p)) {
      const m = g.members.get(uid) || fail(404, '对方不在群聊中');
      if (uid === x.me.id) fail(400, '不能移出自己');
      if (m.role === 1 || (myRole === 2 && m.role !== 0)) fail(403, '你没有权限移出该成员');
      g.members.delete(uid); out.push(uid);
    }
    sysMsg(g.id, x.me.id, `${out.map(i => nameOf(users.get(i))).join('、')} 被移出了群聊`, out);
    return ok({ removed: out, member_count: g.members.size }, '已移出');
  },
  '/group/set_admin': x => {
    const g = group(x.me, x.p.group_id);
    if (g.owner_id !== x.me.id) fail(403, '只有群主可以设置管理员');
    const m = g.members.get(int(x.p.user_id)) || fail(404, '对方不在群聊中');
    if (m.role === 1) fail(400, '不能修改群主的身份');
    m.role = flag(x.p.is_admin) ? 2 : 0;
    sysMsg(g.id, x.me.id, `${nameOf(users.get(int(x.p.user_id)))} ${m.role ? '被设为管理员' : '不再是管理员'}`);
    return ok({ user_id: int(x.p.user_id), role: m.role }, m.role ? '已设为管理员' : '已取消管理员');
  },
  '/group/disband': x => {
    const g = group(x.me, x.p.group_id);
    if (g.owner_id !== x.me.id) fail(403, '只有群主可以解散群聊');
    sysMsg(g.id, x.me.id, '群主已解散该群聊');
    groups.delete(g.id);
    return ok(null, '群聊已解散');
  },
  '/group/leave': x => {
    const g = group(x.me, x.p.group_id);
    if (g.owner_id === x.me.id) fail(400, '群主不能退出群聊，请先解散');
    g.members.delete(x.me.id);
    sysMsg(g.id, x.me.id, `${nameOf(x.me)} 退出了群聊`, [x.me.id]);
    return ok(null, '已退出群聊');
  },
  '/group/settings': x => {
    const g = group(x.me, x.p.group_id, true);
    if (x.p.key != null && x.p.value != null) g.settings[str(x.p.key)] = flag(x.p.value);
    for (const [k, v] of Object.entries(x.p)) if (!['group_id', 'key', 'value'].includes(k)) g.settings[k] = typeof v === 'number' ? v : flag(v);
    return ok({ ...g.settings }, '已保存');
  },

  '/redpacket/send': x => { const rp = rpSend(x.me, x.p); return ok({ pid: rp.id, balance: yuan(x.me.balance), msg: msgOut(rp.msg, x.host) }, '已发送'); },
  '/redpacket/grab': x => rpGrab(x.me, x.p.pid || x.p.id),
  '/redpacket/mine': x => {
    const me = x.me, got = x.p.role === 'got', page = Math.max(1, int(x.p.page, 1)), size = Math.max(1, int(x.p.size, 30));
    const all = [...packets.values()].filter(rp => (got ? rp.grabs.some(g => g.uid === me.id) : rp.from === me.id)).reverse();
    const rows = all.map(rp => {
      const g = rp.grabs.find(g => g.uid === me.id);
      return got ? { pid: rp.id, text: rp.blessing, time: g.time, avg: fix2(g.cents), amount: fix2(g.cents), first: best(rp) === me.id ? 1 : 0, from: nameOf(users.get(rp.from)), cents: g.cents }
        : { pid: rp.id, text: rp.blessing, time: rp.created_at, amount: fix2(rp.cents), got: rp.grabs.length, count: rp.count, cents: rp.cents };
    });
    const sum = rows.reduce((a, r) => a + r.cents, 0);
    return ok({ total: rows.length, sum: fix2(sum), page, size, list: rows.slice((page - 1) * size, page * size).map(({ cents, ...r }) => r) });
  },
  '/wallet': x => ok({ balance: yuan(x.me.balance), total_in: yuan(x.me.total_in), total_out: yuan(x.me.total_out) }),
  '/wallet/logs': x => {
    const page = Math.max(1, int(x.p.page, 1)), size = Math.max(1, int(x.p.size, 30)), all = x.me.wlogs.slice().reverse();
    return ok({ total: all.length, page, size, list: all.slice((page - 1) * size, page * size) });
  },
  '/checkin/status': x => ok(checkinStatus(x.me)),
  '/checkin/do': x => {
    const u = x.me, today = day(new Date());
    if (u.checkins.has(today)) fail(409, '今天已经签到过了', { dup: true, data: checkinStatus(u) });
    u.checkins.add(today); u.points += PER_DAY;
    return ok(checkinStatus(u), `签到成功 +${PER_DAY} 积分`);
  },
  '/lottery/info': x => ok({ balance: x.me.points, cost: LOTTERY_COST, prizes: PRIZES, records: x.me.lottery.slice(0, 20) }),
  '/lottery/spin': x => spin(x.me),
  '/call/ice': x => {
    // TURN REST style credentials (username "<expiry>:<uid>", HMAC-SHA1 secret) for the servers named in
    // ICE_URLS (comma separated); by default STUN/TURN on the host the client reached.
    const hostName = x.host.replace(/:\d+$/, ''), exp = now() + 86400, username = `${exp}:${x.me.id}`;
    const urls = (process.env.ICE_URLS || `stun:${hostName}:3478,turn:${hostName}:3478`).split(',').map(s => s.trim()).filter(Boolean);
    const credential = crypto.createHmac('sha1', process.env.TURN_SECRET || 'standin').update(username).digest('base64');
    return ok({ iceServers: urls.map(u => (u.startsWith('turn') ? { urls: [u], username, credential } : { urls: [u] })), ttl: 86400 });
  },
  '/push/jpush-bind': x => {
    const [device, regid] = str(x.p.device).split('|');
    x.me.push = { ...(x.me.push || {}), device: device || '', regid: regid || x.me.push?.regid || '', bound_at: now() };
    return ok(x.me.push, '已绑定');
  },
  '/push/jpush-diag': x => {
    const b = x.me.push || (x.me.push = { device: '', regid: '', bound_at: 0 });
    Object.assign(b, { regid: str(x.p.regid) || b.regid, sdk: str(x.p.sdk), log: str(x.p.log).slice(0, 64000), diag_at: now() });
    return ok(null);
  },
  '/push/jpush-unbind': x => { x.me.push = null; return ok(null, '已解绑'); },
  '/push/jpush-status': x => ok({ bound: x.me.push?.bound_at ? 1 : 0, device: '', regid: '', sdk: '', ...(x.me.push || {}), log: undefined }),
};
R['/friend/lists'] = R['/friend/list'];

// ---------- HTTP ----------
function sendJson(res, obj, status = 200) {
  const body = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}
function readBody(req) {
  return new Promise((resolve, reject) => {
    const ct = str(req.headers['content-type']);
    if (ct.startsWith('multipart/form-data')) {
      const out = { fields: {}, files: [] };
      let bb;
      try { bb = busboy({ headers: req.headers, limits: { fileSize: 512 * 1024 * 1024 } }); } catch (e) { return reject(new E(400, '上传格式错误')); }
      bb.on('field', (k, v) => { out.fields[k] = v; });
      bb.on('file', (field, stream, info) => {
        const chunks = [];
        stream.on('data', c => chunks.push(c));
        stream.on('end', () => out.files.push({ field, filename: info.filename, mime: info.mimeType, buf: Buffer.concat(chunks) }));
      });
      bb.on('close', () => resolve(out));
      bb.on('error', () => reject(new E(400, '上传失败')));
      return req.pipe(bb);
    }
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', () => {
      const t = Buffer.concat(chunks).toString('utf8').trim();
      if (!t) return resolve({ fields: {}, files: [] });
      try {
        const fields = t[0] !== '{' && ct.includes('application/x-www-form-urlencoded') ? Object.fromEntries(new URLSearchParams(t)) : JSON.parse(t);
        resolve({ fields: fields && typeof fields === 'object' ? fields : {}, files: [] });
      } catch (_) { reject(new E(400, '请求体不是合法的 JSON')); }
    });
    req.on('error', reject);
  });
}
const bearer = h => str(h).replace(/^Bearer\s+/i, '').trim();

async function handle(req, res) {
  const url = new URL(req.url, 'http://x'), host = req.headers.host || `127.0.0.1:${PORT}`;
  try {
    if ((req.method === 'GET' || req.method === 'HEAD') && url.pathname.startsWith('/u/')) return serveFile(req, res, url.pathname.slice(3));
    let path;
    if (url.pathname.startsWith('/api/')) path = url.pathname.slice(4).replace(/\/+$/, '');
    else if (url.pathname === '/vue/upload') path = '/upload';
    else if (url.pathname === '/' && req.method === 'GET') return sendJson(res, ok({ name: 'chat stand-in', time: now() }));
    const fn = path && R[path];
    if (!fn) return sendJson(res, { code: 404, message: `接口不存在: ${req.method} ${url.pathname}` }, 404);
    let me = null;
    if (!PUBLIC.has(path)) {
      me = users.get(tokens.get(bearer(req.headers.authorization)));
      if (!me) return sendJson(res, { code: 401, message: '未登录或登录已失效' });
    }
    const body = req.method === 'GET' || req.method === 'HEAD' ? { fields: {}, files: [] } : await readBody(req);
    const p = { ...Object.fromEntries(url.searchParams), ...body.fields };
    sendJson(res, fn({ me, p, host, files: body.files, req }));
  } catch (e) {
    if (e instanceof E) return sendJson(res, e.body);
    console.error(e);
    sendJson(res, { code: 500, message: '服务器错误: ' + e.message });
  }
}

// ---------- Socket.IO ----------
function kick(s) {
  s.data.kicked = true;
  s.emit('force_logout', { reason: '账号已在其他设备登录' });
  s.leave('u:' + s.data.uid);
  setTimeout(() => s.disconnect(true), 500);
}
const server = http.createServer(handle);
io = new Server(server, { cors: { origin: '*' }, maxHttpBufferSize: 4e6 });
const calls = attachCalls({ io, users, int, str, now, nameOf, remarkOf, socketsOf, post, abs });
io.use((socket, nextFn) => {
  const h = socket.handshake, token = str(h.auth?.token || h.query?.token || bearer(h.headers.authorization));
  const uid = tokens.get(token);
  if (!uid) return nextFn(new Error('unauthorized'));
  socket.data = { uid, token, host: h.headers.host || `127.0.0.1:${PORT}` };
  nextFn();
});
io.on('connection', socket => {
  const uid = socket.data.uid, me = users.get(uid);
  if (me.token !== socket.data.token) return kick(socket);
  for (const s of socketsOf(uid)) if (s.data.token !== socket.data.token) kick(s);
  socket.join('u:' + uid);
  // Handlers reply through the ack when the client passes one; errors become {code, message}.
  const on = (ev, fn) => socket.on(ev, (p, ack) => {
    if (typeof p === 'function') { ack = p; p = {}; }
    if (socket.data.kicked) return typeof ack === 'function' && ack({ code: 401, message: '账号已在其他设备登录' });
    let r;
    try { r = fn(p && typeof p === 'object' ? p : {}); } catch (e) { r = e instanceof E ? e.body : { code: 500, message: String(e.message) }; if (!(e instanceof E)) console.error(e); }
    if (typeof ack === 'function') ack(r || { code: 200, message: 'ok' });
  });
  on('read', p => { markRead(uid, int(p.chat_type, 1) === 2 ? 2 : 1, int(p.peer_id)); });
  on('typing', p => {
    const ct = int(p.chat_type, 1) === 2 ? 2 : 1, peer = int(p.peer_id);
    const to = ct === 2 ? [...(groups.get(peer)?.members.keys() || [])].filter(i => i !== uid) : [peer];
    if (ct === 2 && !groups.get(peer)?.members.has(uid)) return;
    for (const t of to) emitUser(t, 'typing', { chat_type: ct, from_id: uid, to_id: peer, peer_id: ct === 2 ? peer : uid });
  });
  on('recall', p => recall(uid, p.id));
  on('pin', p => togglePin(me, p));
  on('forward', p => ok(msgOut(forward(me, p), socket.data.host)));
  calls.onSocket(socket, on);
  for (const n of me.pendingMissed.splice(0)) socket.emit('call:missed-notice', n);
});

server.listen(PORT, BIND, () => console.log(`chat stand-in listening on http://${BIND}:${server.address().port}`));
const stop = () => { io.close(); server.close(); process.exit(0); };
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
