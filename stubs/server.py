"""Stand-in for the video service's API servers, which can't be had here.

Serves https on 127.0.0.1:443 (server.pem: a self-signed certificate for the app's three host
names) and answers the app's four calls from data.json, computing each answer from the request:
  content_list                 code 1, "bravero": the categories and their videos
  login (agent, lcode)         code 1 for a TV connect code that data.json lists, else -1 and "msg"
  content_view (agent, userid, idx)  code 1, "bravero": {"videos": the other videos of idx's category}
  downplay (agent, userid, idx)      code 1, "links": idx's play links
An idx that data.json doesn't hold gets code 0 and "msg"; any other path gets 404.
"""
import json
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

HERE = Path(__file__).resolve().parent
DATA = json.loads((HERE / "data.json").read_text(encoding="utf-8"))
LISTED = ("idx", "title", "studio", "description", "card", "background")


def listed(video):
    return {key: video[key] for key in LISTED}


def find(idx):
    for category in DATA["categories"]:
        for video in category["videos"]:
            if str(video["idx"]) == idx:
                return category, video
    return None, None


def answer(path, query):
    if path == "/api/tv/content_list":
        return {"code": 1, "bravero": [{"catename": category["catename"],
                                        "videos": [listed(video) for video in category["videos"]]}
                                       for category in DATA["categories"]]}
    if path == "/api/tv/login":
        if query.get("lcode") in DATA["codes"]:
            return {"code": 1}
        return {"code": -1, "msg": "등록되지 않은 TV 접속 코드입니다."}
    if path in ("/api/tv/content_view", "/api/tv/downplay"):
        category, video = find(query.get("idx", ""))
        if video is None:
            return {"code": 0, "msg": "찾을 수 없는 동영상입니다."}
        if path == "/api/tv/content_view":
            return {"code": 1, "bravero": {"videos": [listed(other) for other in category["videos"]
                                                      if other is not video]}}
        return {"code": 1, "links": [{"link": link} for link in video["links"]]}
    return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        body = answer(url.path, query)
        if body is None:
            self.send_error(404)
            return
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(HERE / "server.pem")
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
