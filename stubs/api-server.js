#!/usr/bin/env node
// A stand-in for the app's REST backend (data/Api.kt), which cannot be had here: Node's own http,
// no packages, listening on 127.0.0.1 only, all state in memory. Every reply is computed from the
// calls before it, following the backend contract in the README.
// Usage: node stubs/api-server.js [port]   (0 or none: a free port; the first line printed names it)
'use strict';
const http = require('http');
const crypto = require('crypto');

const users = [];             // {id, name, email, password, streak, best, shields, prevStreak, days, wallet, ledger, alarm, blocked, nudged, check}
const tokens = new Map();     // token -> user
const squads = new Map();     // code -> {name, code, owner, members: [user ids]}
const feed = [];              // {id, code, author_id, user, type, text, at, fire, clap, tasks, reports}
let nextId = 1;

class Fail extends Error { constructor(status, msg) { super(msg); this.status = status; } }
const fail = (status, msg) => { throw new Fail(status, msg); };
const now = () => new Date();
const pad = (n) => String(n).padStart(2, '0');
const dayKey = (d = now()) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;   // local day, as the app's
const pub = (u) => ({ id: u.id, name: u.name, email: u.email });
const squadOf = (u) => [...squads.values()].find((s) => s.members.includes(u.id));
const userById = (id) => users.find((u) => u.id === id);

function post(u, type, text, tasks = []) {
  const s = squadOf(u);
  if (!s) return null;
  const p = { id: nextId++, code: s.code, author_id: u.id, user: u.name, type, text, at: now().toISOString(),
    fire: 0, clap: 0, tasks, reports: [] };
  feed.push(p);
  return p;
}

function ledger(u, kind, cents, note, status) {
  u.wallet = Math.max(0, u.wallet + cents);
  u.ledger.unshift({ id: nextId++, kind, amount_cents: cents, note, status, at: now().toISOString() });
}

// Takes the user out of a squad; an owner who leaves gives the ownership up.
function quit(u, s) {
  s.members = s.members.filter((id) => id !== u.id);
  if (s.owner === u.id) s.owner = null;
}

function memberByName(u, name) {
  const s = squadOf(u) || fail(404, 'not in a squad');
  return s.members.map(userById).find((m) => m.name === name) || fail(404, 'no such member');
}

function statusOf(m) {
  const today = m.days[dayKey()];
  if (today === 'clear') return { status: 'up', detail: `cleared · ${m.streak}-day streak` };
  if (today === 'miss') return { status: 'snoozed', detail: 'snoozed today' };
  return { status: 'asleep', detail: m.alarm ? `alarm at ${Math.floor(m.alarm.time / 60)}:${pad(m.alarm.time % 60)}` : 'no alarm set' };
}

function newCode() {
  const abc = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
  let c;
  do { c = Array.from(crypto.randomBytes(6), (b) => abc[b % abc.length]).join(''); } while (squads.has(c));
  return c;
}

const open = {
  'GET /api/healthz': () => ({ ok: true }),
  'POST /api/register': (b) => {
    if (!b.email || !b.password) fail(400, 'email and password are needed');
    if (users.some((u) => u.email === b.email)) fail(409, 'email taken');
    const u = { id: nextId++, name: b.name || 'Rider', email: b.email, password: b.password, streak: 0, best: 0,
      shields: 0, prevStreak: 0, days: {}, wallet: 0, ledger: [], alarm: null, blocked: new Set(), nudged: new Map(), check: null };
    users.push(u);
    return session(u);
  },
  'POST /api/login': (b) => {
    const u = users.find((x) => x.email === b.email && x.password === b.password) || fail(401, 'wrong email or password');
    return session(u);
  },
};

function session(u) {
  const token = crypto.randomBytes(16).toString('hex');
  tokens.set(token, u);
  return { token, user: pub(u) };
}

const authed = {
  'GET /api/me': (b, u) => {
    const month = dayKey().slice(0, 7);
    const s = squadOf(u);
    return { user: pub(u),
      streak: { current: u.streak, best: u.best, shields: u.shields,
        month: Object.keys(u.days).filter((k) => k.startsWith(month)).map((k) => ({ day: Number(k.slice(8)), status: u.days[k] })) },
      wallet: { balance_cents: u.wallet }, squad_code: s ? s.code : '',
      wake_check: { pending: !!u.check, due_at: u.check ? u.check.due_at : null } };
  },
  'PUT /api/alarm': (b, u) => {
    u.alarm = { time: b.time, days: b.days, chain: b.chain, stake: b.stake, dest: b.dest, tell: b.tell,
      kills: b.kills, sound: b.sound, ramp: b.ramp, check: b.check };
    return u.alarm;
  },
  'POST /api/wake/arm': () => ({ expected_id: nextId++ }),
  'POST /api/wake/receipt': (b, u) => {
    const tasks = Array.isArray(b.tasks) ? b.tasks : [];
    if (u.days[dayKey()] !== 'clear') {
      u.days[dayKey()] = 'clear';
      u.streak += 1;
      u.best = Math.max(u.best, u.streak);
      if (u.streak % 14 === 0) u.shields += 1;   // a shield is earned every 14 days
    }
    post(u, 'clear', `cleared ${tasks.length} task(s) in ${Math.round((b.dur_ms || 0) / 1000)} s`, tasks);
    return { ok: true, streak: u.streak };
  },
  'POST /api/wake/snooze': (b, u) => {
    const stake = u.alarm && Number.isInteger(u.alarm.stake) ? u.alarm.stake : 3;
    ledger(u, 'snooze', -stake * 100, `Snooze · $${stake} to ${(u.alarm && u.alarm.dest) || 'charity'}`, 'charged');
    u.prevStreak = u.streak;
    if (!u.alarm || u.alarm.kills !== false) u.streak = 0;
    u.days[dayKey()] = 'miss';
    post(u, 'snooze', `snoozed and paid $${stake}`);
    return { ok: true, balance_cents: u.wallet, streak: u.streak };
  },
  'POST /api/wake/check/arm': (b, u) => {
    const minutes = Number.isInteger(b.minutes) ? b.minutes : 5;
    u.check = { check_id: nextId++, due_at: new Date(Date.now() + minutes * 60000).toISOString() };
    return u.check;
  },
  'POST /api/wake/check/pass': (b, u) => {
    if (!u.check || u.check.check_id !== b.check_id) fail(404, 'no such pending check');
    u.check = null;
    return { ok: true };
  },
  'POST /api/squad/create': (b, u) => {
    if ([...squads.values()].some((s) => s.owner === u.id)) fail(409, 'you already own a squad');
    const old = squadOf(u);
    if (old) quit(u, old);
    const s = { name: b.name || `${u.name}'s squad`, code: newCode(), owner: u.id, members: [u.id] };
    squads.set(s.code, s);
    return { code: s.code, name: s.name };
  },
  'POST /api/squad/join': (b, u) => {
    const s = squads.get(String(b.code || '').toUpperCase()) || fail(404, 'no squad with that code');
    if (s.members.includes(u.id)) return { ok: true };
    if (s.members.length >= 8) fail(409, 'squad full');
    const old = squadOf(u);
    if (old) quit(u, old);
    s.members.push(u.id);
    return { ok: true };
  },
  'POST /api/squad/leave': (b, u) => {
    quit(u, squadOf(u) || fail(404, 'not in a squad'));
    return { ok: true };
  },
  'POST /api/squad/invite': (b, u, host) => {
    const s = squadOf(u) || fail(404, 'not in a squad');
    return { code: s.code, link: `http://${host}/join/${s.code}` };
  },
  'GET /api/squad': (b, u) => {
    const s = squadOf(u);
    if (!s) return {};
    return { name: s.name, code: s.code,
      members: s.members.map(userById).map((m) => ({ id: m.id, name: m.name, ...statusOf(m), streak: m.streak })),
      feed: feed.filter((p) => p.code === s.code && !u.blocked.has(p.author_id)).reverse()
        .map(({ code, reports, ...p }) => p) };
  },
  'POST /api/squad/nudge': (b, u) => {
    const m = memberByName(u, b.member);
    if (Date.now() - (u.nudged.get(m.id) || -Infinity) < 60000) fail(429, 'one nudge a minute');
    u.nudged.set(m.id, Date.now());
    return { ok: true };
  },
  'POST /api/squad/roast': (b, u) => {
    const m = memberByName(u, b.member);
    const text = m.streak > 0 ? `${m.name} has a ${m.streak}-day streak. Even a clock is right twice a day.`
      : `${m.name}'s streak is zero. The snooze button has a fan club of one.`;
    post(u, 'roast', text);
    return { text };
  },
  'GET /api/wallet': (b, u) => ({ balance_cents: u.wallet, ledger: u.ledger }),
  'POST /api/wallet/topup': (b, u) => {
    if (!Number.isInteger(b.amount_cents) || b.amount_cents <= 0) fail(400, 'amount must be positive');
    ledger(u, 'topup', b.amount_cents, 'Top-up', 'paid');
    return { balance_cents: u.wallet };
  },
  'POST /api/streak/revive': (b, u) => {
    if (b.method === 'shield') {
      if (u.shields <= 0) fail(409, 'no shields left');
      u.shields -= 1;
      u.streak = u.prevStreak;
      u.days[dayKey()] = 'shield';
    } else if (b.method === 'action') {
      u.promise = dayKey(new Date(Date.now() + 86400000));   // a double chain tomorrow
    } else fail(400, 'method is shield or action');
    return { ok: true, streak: u.streak, shields: u.shields };
  },
};

// /api/feed/{id}/react|report and /api/users/{id}/block|unblock carry an id in the path.
function byPath(method, path, b, u) {
  let m = /^\/api\/feed\/(\d+)\/(react|report)$/.exec(path);
  if (method === 'POST' && m) {
    const p = feed.find((x) => x.id === Number(m[1])) || fail(404, 'no such post');
    if (m[2] === 'report') { p.reports.push({ by: u.id, reason: b.reason || '' }); return { ok: true }; }
    if (b.emoji !== 'fire' && b.emoji !== 'clap') fail(400, 'emoji is fire or clap');
    p[b.emoji] += 1;
    return { ok: true, fire: p.fire, clap: p.clap };
  }
  m = /^\/api\/users\/(\d+)\/(block|unblock)$/.exec(path);
  if (method === 'POST' && m) {
    const other = userById(Number(m[1])) || fail(404, 'no such user');
    if (m[2] === 'block') u.blocked.add(other.id); else u.blocked.delete(other.id);
    return { ok: true };
  }
  return fail(404, 'not found');
}

const server = http.createServer((req, res) => {
  let raw = '';
  req.on('data', (c) => { raw += c; });
  req.on('end', () => {
    let status = 200, out;
    try {
      const body = raw ? JSON.parse(raw) : {};
      const key = `${req.method} ${req.url.split('?')[0]}`;
      if (open[key]) out = open[key](body);
      else {
        const t = /^Bearer (.+)$/.exec(req.headers.authorization || '');
        const u = (t && tokens.get(t[1])) || fail(401, 'sign in first');
        out = authed[key] ? authed[key](body, u, req.headers.host) : byPath(req.method, key.split(' ')[1], body, u);
      }
    } catch (e) {
      status = e instanceof Fail ? e.status : 400;
      out = { error: e.message };
    }
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(out));
  });
});

server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
  console.log(`listening on http://127.0.0.1:${server.address().port}`);
});
