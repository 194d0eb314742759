#!/usr/bin/env python3
"""Stand-in for the app's server and its mail: users live in memory, mailed codes print here."""
import argparse, json, secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

users = {}
codes = {}  # username -> the one code mailed to that user, used once
ROUTES = ('/api/register', '/api/send-login-code', '/api/login', '/api/send-reset-code', '/api/reset-password')


def answer(path, q):
    name = q.get('username', '')
    user = users.get(name)
    if path == '/api/register':
        if not (name and q.get('password') and q.get('email')):
            return {'error': '请填写完整信息'}
        if user:
            return {'error': '用户名已存在'}
        users[name] = {'password': q['password'], 'email': q['email'], 'tenantId': len(users) + 1}
        return {'ok': True}
    if not user:
        return {'error': '用户不存在'}
    if path in ('/api/send-login-code', '/api/login') and q.get('password') != user['password']:
        return {'error': '密码错误'}
    if path in ('/api/send-login-code', '/api/send-reset-code'):
        codes[name] = '%06d' % secrets.randbelow(1000000)
        print(f'[mail] to {user["email"]}: 验证码 {codes[name]}', flush=True)
        return {'ok': True, 'emailSent': True}
    if path == '/api/reset-password' and not q.get('newPassword'):
        return {'error': '请输入新密码'}
    if not q.get('code') or codes.get(name) != q['code']:
        return {'error': '验证码错误'}
    del codes[name]
    if path == '/api/reset-password':
        user['password'] = q['newPassword']
        return {'ok': True}
    return {'ok': True, 'token': secrets.token_hex(16), 'tenantId': user['tenantId']}


class Handler(BaseHTTPRequestHandler):
    def send_json(self, r):
        self.send_response(400 if 'error' in r else 200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.end_headers()
        self.wfile.write(json.dumps(r).encode())

    def do_GET(self):
        if self.path == '/download/app.apk' and args.apk:
            self.send_response(200)
            self.end_headers()
            with open(args.apk, 'rb') as f:
                self.wfile.write(f.read())
        else:
            self.send_json({'version': args.version, 'url': '/download/app.apk'} if self.path == '/api/version' else {'error': '未找到'})

    def do_POST(self):
        q = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or '{}')
        self.send_json(answer(self.path, q) if self.path in ROUTES else {'error': '未找到'})


if __name__ == '__main__':
    p = argparse.ArgumentParser()
    p.add_argument('--port', type=int, default=8080)
    p.add_argument('--version', type=int, default=0)
    p.add_argument('--apk')
    args = p.parse_args()
    ThreadingHTTPServer(('', args.port), Handler).serve_forever()
