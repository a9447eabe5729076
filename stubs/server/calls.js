// Stand-in chat server for the tests and the start of the app (stubs/server): voice-call signalling.
// Relays the call:* events of notes/protocol.md §2.1/§2.2 between caller and callee sockets, keeps who
// is busy, runs the ring timeout (RING_MS, default 30 s -> call:end "no-answer"), sends
// call:missed-notice to the callee (queued until it connects when offline) and posts a call-record
// message (msg_type 9, content {"s":"missed|rejected|answered|canceled|busy","d":seconds}, from the
// caller to the callee) into the private chat when a call ends. No media passes through here.
'use strict';
const crypto = require('crypto');

const RING_MS = Number(process.env.RING_MS || 30000);
const MSG_CALL = 9;

function attachCalls({ users, int, str, now, nameOf, remarkOf, socketsOf, post, abs }) {
  const calls = new Map();  // callId -> {id, from, to, state, callerSock, calleeSock, acceptedAt, timer}
  const busy = new Map();   // uid -> callId

  const sock = (uid, id) => socketsOf(uid).find(s => s.id === id);
  // The sockets of one side: the bound socket once known, else every socket of that user.
  const side = (call, uid) => {
    const id = uid === call.from ? call.callerSock : call.calleeSock;
    const s = id && sock(uid, id);
    return s ? [s] : socketsOf(uid);
  };
  const emitSide = (call, uid, ev, data, exceptId) => side(call, uid).forEach(s => s.id !== exceptId && s.emit(ev, data));
  const record = (call, s, d = 0) => post({ chat_type: 1, from_id: call.from, to_id: call.to, msg_type: MSG_CALL, content: JSON.stringify({ s, d }) });
  function missed(call) {
    const u = users.get(call.to), c = users.get(call.from);
    u.missed = (u.missed || 0) + 1;
    const n = { callId: call.id, count: u.missed, nickname: nameOf(c), created_at: now(),
      from: { id: c.id, nickname: nameOf(c), username: c.username, remark: remarkOf(call.to, c.id) } };
    const ss = socketsOf(call.to);
    if (ss.length) ss.forEach(s => s.emit('call:missed-notice', { ...n, from: { ...n.from, avatar: abs(s.data.host, c.avatar) } }));
    else u.pendingMissed.push(n);
  }
  function finish(call, s, d = 0) {
    clearTimeout(call.timer);
    calls.delete(call.id);
    for (const uid of [call.from, call.to]) if (busy.get(uid) === call.id) busy.delete(uid);
    record(call, s, d);
    if (s === 'missed' || s === 'canceled') missed(call);
  }
  function incoming(call, s) {
    const c = users.get(call.from);
    s.timeout(10000).emit('call:incoming', {
      callId: call.id, created_at: call.created_at,
      from: { id: c.id, remark: remarkOf(call.to, c.id), nickname: nameOf(c), username: c.username, avatar: abs(s.data.host, c.avatar) },
    }, err => { if (!err) call.delivered = true; });
  }
  function cancel(call, bySid) {
    emitSide(call, call.to, 'call:end', { callId: call.id, reason: 'canceled' }, bySid);
    finish(call, 'canceled');
  }
  function reject(call, bySid) {
    emitSide(call, call.from, 'call:end', { callId: call.id, reason: 'rejected' });
    socketsOf(call.to).forEach(s => s.id !== bySid && s.emit('call:end', { callId: call.id, reason: 'rejected' }));
    finish(call, 'rejected');
  }
  function hangup(call, uid, bySid) {
    if (call.state === 'ringing') return uid === call.from ? cancel(call, bySid) : reject(call, bySid);
    const d = Math.round((Date.now() - call.acceptedAt) / 1000);
    emitSide(call, uid === call.from ? call.to : call.from, 'call:end', { callId: call.id, reason: 'answered', duration: d });
    finish(call, 'answered', d);
  }

  function onSocket(socket, on) {
    const me = socket.data.uid;
    const mine = p => {
      const call = calls.get(str(p.callId));
      return call && (call.from === me || call.to === me) ? call : null;
    };
    on('call:invite', p => {
      const to = int(p.to || p.to_id || p.peer_id);
      if (!users.has(to) || to === me) return { code: 400, message: '无效的呼叫对象' };
      const cur = calls.get(busy.get(me));
      if (cur && cur.from === me && cur.to === to && cur.state === 'ringing')
        return { code: 200, message: 'ok', dup: true, callId: cur.id, data: { callId: cur.id } };
      if (cur && cur.state === 'ringing' && cur.from === me) cancel(cur);
      else if (cur) return { code: 409, message: '你正在通话中' };
      const call = { id: 'c' + crypto.randomBytes(8).toString('hex'), from: me, to, state: 'ringing', callerSock: socket.id,
        calleeSock: null, acceptedAt: 0, created_at: now(), timer: null };
      if (busy.has(to)) {
        setTimeout(() => socket.emit('call:end', { reason: 'busy' }), 50);
        record(call, 'busy');
        return { code: 409, busy: true, message: '对方忙线中' };
      }
      if (!socketsOf(to).length) {
        setTimeout(() => socket.emit('call:end', { callId: call.id, reason: 'no-answer', offline: true }), 50);
        record(call, 'missed'); missed(call);
        return { code: 200, message: '对方不在线', offline: true, callId: call.id, data: { callId: call.id, offline: true } };
      }
      calls.set(call.id, call); busy.set(me, call.id); busy.set(to, call.id);
      socketsOf(to).forEach(s => incoming(call, s));
      call.timer = setTimeout(() => {
        if (calls.get(call.id) !== call || call.state !== 'ringing') return;
        [call.from, call.to].forEach(uid => emitSide(call, uid, 'call:end', { callId: call.id, reason: 'no-answer' }));
        finish(call, 'missed');
      }, RING_MS);
      return { code: 200, message: 'ok', callId: call.id, data: { callId: call.id } };
    });
    on('call:pending', () => {
      for (const call of calls.values()) if (call.to === me && call.state === 'ringing') incoming(call, socket);
    });
    on('call:seen', p => { const call = mine(p); if (call && call.to === me) call.seen = true; });
    on('call:accept', p => {
      const call = mine(p);
      if (!call || call.to !== me || call.state !== 'ringing') return { code: 404, message: '通话已结束' };
      clearTimeout(call.timer);
      Object.assign(call, { state: 'accepted', calleeSock: socket.id, acceptedAt: Date.now() });
      users.get(me).missed = 0;
      emitSide(call, call.from, 'call:accepted', { callId: call.id });
      socketsOf(me).forEach(s => s.id !== socket.id && s.emit('call:end', { callId: call.id, reason: 'answered', elsewhere: true }));
      return { code: 200, message: 'ok', callId: call.id };
    });
    on('call:reject', p => { const call = mine(p); if (call && call.to === me && call.state === 'ringing') reject(call, socket.id); });
    on('call:cancel', p => { const call = mine(p); if (call && call.from === me && call.state === 'ringing') cancel(call, socket.id); });
    on('call:hangup', p => { const call = mine(p); if (call) hangup(call, me, socket.id); });
    for (const ev of ['call:offer', 'call:answer', 'call:ice']) on(ev, p => {
      const call = mine(p);
      if (call) emitSide(call, me === call.from ? call.to : call.from, ev, p);
    });
    // A bound socket that goes away ends its call as a hang-up from that side.
    socket.on('disconnect', () => {
      for (const call of [...calls.values()])
        if (call.callerSock === socket.id || call.calleeSock === socket.id) hangup(call, call.callerSock === socket.id ? call.from : call.to, socket.id);
    });
  }
  return { onSocket };
}

module.exports = { attachCalls };
