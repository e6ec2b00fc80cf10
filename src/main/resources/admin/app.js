'use strict';
// The sign-in link carries the session token in its #token= fragment; every API call sends it as a
// bearer token. The fragment is then removed from the address bar.
const token = new URLSearchParams(location.hash.slice(1)).get('token') || sessionStorage.getItem('token') || '';
sessionStorage.setItem('token', token);
history.replaceState(null, '', location.pathname);
const $ = (id) => document.getElementById(id);

async function api(method, path, body) {
  const response = await fetch(path, { method, headers: { Authorization: 'Bearer ' + token, ...(body && !(body instanceof Blob) ? { 'Content-Type': 'application/json' } : {}) },
    body: body instanceof Blob ? body : body ? JSON.stringify(body) : undefined });
  const type = response.headers.get('Content-Type') || '';
  const data = type.includes('json') ? await response.json() : await response.blob();
  if (!response.ok) throw new Error(data.error || 'Request failed: ' + response.status);
  return data;
}

function showError(error) { $('error').textContent = error ? error.message : ''; $('error').hidden = !error; }
async function run(work) { try { showError(null); const state = await work(); if (state && state.tracks) render(state); } catch (e) { showError(e); } }

function element(tag, text, ...children) { const e = document.createElement(tag); if (text !== undefined) e.textContent = text; e.append(...children); return e; }
function button(text, action) { const b = element('button', text); b.className = 'small'; b.type = 'button'; b.addEventListener('click', () => run(action)); return b; }
function options(select, values, label) { const keep = select.value; select.replaceChildren(...values.map(v => { const o = element('option', label ? label(v) : String(v)); o.value = typeof v === 'object' ? v.id : v; return o; })); if ([...select.options].some(o => o.value === keep)) select.value = keep; }

function render(s) {
  $('summary').textContent = `Version ${s.version} on ${s.server} · ${s.tracks.length} tracks · ${s.playlists.length} stations · ${s.listeners} listeners · players: ${s.players.join(', ') || 'none'}`;
  $('tracks').replaceChildren(...s.tracks.map(t => element('tr', undefined, element('td', t.id), element('td', String(t.seconds)), element('td', String(t.segments)), element('td', t.sound),
    element('td', undefined, button('Preview', async () => { const audio = $('player'); audio.src = URL.createObjectURL(await api('GET', '/api/audio?id=' + encodeURIComponent(t.id))); audio.hidden = false; audio.play(); })))));
  document.querySelectorAll('select.stations').forEach(x => options(x, s.playlists, p => `${p.name} (#${p.id})`));
  document.querySelectorAll('select.tracks').forEach(x => options(x, s.tracks.map(t => t.id)));
  options($('worlds'), s.worlds); options($('events'), s.events); options($('players'), s.players); options($('disc-ids'), s.discs.map(d => d.id));
  $('playlists').replaceChildren(...s.playlists.map(p => {
    const playlist = (op, extra) => api('POST', '/api/playlists', { op, station: String(p.id), ...extra });
    const box = element('div', undefined, element('strong', `${p.name} (#${p.id})`), ` ${p.shuffle ? 'shuffle' : 'ordered'}${p.paused ? ', paused' : ''} `,
      button('Shuffle', () => playlist('shuffle')), button(p.paused ? 'Resume' : 'Pause', () => playlist('pause')), button('Delete', () => playlist('delete')),
      element('ol', undefined, ...p.queue.map((t, i) => element('li', t + ' ', button('Up', () => playlist('move', { index: i, to: Math.max(0, i - 1) })),
        button('Down', () => playlist('move', { index: i, to: Math.min(p.queue.length - 1, i + 1) })), button('Remove', () => playlist('remove', { index: i }))))));
    box.className = 'playlist'; return box;
  }));
  $('zones').replaceChildren(...s.zones.map(z => element('li', `${z.name}: ${z.world} ${z.x1} ${z.y1} ${z.z1} to ${z.x2} ${z.y2} ${z.z2}, station ${z.station}, priority ${z.priority} `, button('Delete', () => api('POST', '/api/zones', { delete: z.name })))));
  $('rules').replaceChildren(...s.rules.map(r => element('li', `${r.id}: ${r.event} / ${r.selector} → station ${r.station} for ${r.seconds} s, priority ${r.priority} `, button('Delete', () => api('POST', '/api/rules', { delete: r.id })))));
  $('discs').replaceChildren(...s.discs.map(d => element('li', `${d.id}: ${d.track}`)));
  $('pack').textContent = s.pack;
}

// Each form posts its fields; number inputs are sent as numbers.
function form(id, path, extra) {
  $(id).addEventListener('submit', (event) => {
    event.preventDefault();
    const body = {};
    for (const field of event.target.elements) if (field.name) body[field.name] = field.type === 'number' ? Number(field.value) : field.type === 'checkbox' ? field.checked : field.value;
    if (body.station !== undefined && path !== '/api/playlists') body.station = Number(body.station);
    run(() => api('POST', path, { ...body, ...extra }));
  });
}
form('playlist-create', '/api/playlists', { op: 'create' });
form('playlist-add', '/api/playlists', { op: 'add' });
form('zone-create', '/api/zones');
form('rule-create', '/api/rules');
form('disc-create', '/api/discs');
form('disc-give', '/api/discs');
form('pack-build', '/api/pack');

$('import').addEventListener('submit', (event) => {
  event.preventDefault();
  const file = event.target.elements.file.files[0], name = event.target.elements.name.value;
  const type = file && file.name.toLowerCase().endsWith('.mp3') ? 'mp3' : 'ogg';
  run(async () => { await api('POST', `/api/import?name=${encodeURIComponent(name)}&type=${type}`, file || new Blob()); watchJobs(); });
});

// Import jobs are shown until each is done or failed, then the state is read again.
async function watchJobs() {
  try {
    const jobs = await api('GET', '/api/jobs');
    $('jobs').replaceChildren(...jobs.map(j => element('li', `${j.name}: ${j.status} (${j.progress} %) ${j.message}`)));
    if (jobs.some(j => j.status !== 'done' && j.status !== 'failed')) setTimeout(watchJobs, 1000);
    else run(() => api('GET', '/api/state'));
  } catch (e) { showError(e); }
}

run(() => api('GET', '/api/state'));
watchJobs();
