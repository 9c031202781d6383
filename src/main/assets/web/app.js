'use strict';
// The page's whole script: PhoneServer's CSP allows no inline script.
const $ = (id) => document.getElementById(id);
const meta = (name) => document.querySelector(`meta[name="${name}"]`)?.content;
const show = (error) => { $('error').textContent = error ? error.message : ''; };

async function call(name, body) {
  const token = localStorage.getItem('podo-token');
  const headers = { 'Content-Type': 'application/json' };
  if (token) headers.Authorization = 'Bearer ' + token;
  const response = await fetch('/api/' + name, { method: 'POST', headers, body: JSON.stringify(body || {}) });
  const data = await response.json().catch(() => ({}));
  if (!response.ok) throw new Error(data.error || '요청을 처리하지 못했어요.');
  return data;
}

async function refresh() {
  const signedIn = Boolean(localStorage.getItem('podo-token'));
  $('login').hidden = signedIn;
  $('home').hidden = !signedIn;
  if (!signedIn) return;
  try {
    const state = await call('state');
    $('who').textContent = state.name;
    $('messages').replaceChildren(...(state.notifications || []).map((notification) => {
      const item = document.createElement('li');
      item.textContent = notification.message;
      return item;
    }));
    show();
  } catch (error) { show(error); }
}

$('login').addEventListener('submit', async (event) => {
  event.preventDefault();
  try {
    localStorage.setItem('podo-token', (await call('login', { name: $('name').value })).token);
    show();
    refresh();
  } catch (error) { show(error); }
});

$('logout').addEventListener('click', async () => {
  try { await call('logout'); } catch (error) { show(error); }
  localStorage.removeItem('podo-token');
  refresh();
});

$('settings').hidden = meta('podo-native') !== 'android';
if (meta('podo-native-updates') === 'true') fetch('/native-release').catch(() => {});
refresh();
