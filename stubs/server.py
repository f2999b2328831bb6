"""Stand-in for the library's two speech servers, run on this machine over HTTPS.

The real servers can't be had here. This one answers the three calls the library makes, doing the
work with Debian's packages: espeak-ng speaks, sox converts, pocketsphinx recognizes and babel
names the languages. Start it with stubs/start, which makes its certificate.
  POST /v1/text2speech      {app_key, text, language_code, gender, audio_encoding} -> WAV audio
  POST /v1/speech2text      {app_key, config{...}, data, ...} -> {"transcript", "words"}
  GET  /v1/speech-lang-list?language=xx -> {"languages": [{"code", "name"}]}
Usage: server.py CERT KEY
"""
import base64
import json
import os
import ssl
import subprocess
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

from babel import Locale, UnknownLocaleError

MODELS = "/usr/share/pocketsphinx/model"
VARIANTS = {"male": "+m3", "female": "+f3"}


class BadRequest(Exception):
    pass


def espeak_voices():
    """Maps each espeak-ng language (lower case) to its voice file, e.g. de-de -> gmw/de."""
    out = subprocess.run(["espeak-ng", "--voices"], capture_output=True, text=True, check=True).stdout
    return {cols[1].lower(): cols[4] for cols in (line.split() for line in out.splitlines()[1:])}


def recognizer_languages():
    """The language codes that pocketsphinx has a model for, e.g. en-US."""
    return sorted(str(Locale.parse(name, sep="-")).replace("_", "-") for name in os.listdir(MODELS))


def text2speech(req):
    text = req.get("text") or ""
    if not text.strip():
        raise BadRequest("text is empty")
    if (req.get("audio_encoding") or "LINEAR16").upper() != "LINEAR16":
        raise BadRequest("audio_encoding not supported")
    code = (req.get("language_code") or "").lower()
    voices = espeak_voices()
    voice = voices.get(code) or voices.get(code.split("-")[0])
    if voice is None:
        raise BadRequest("language_code not supported")
    voice += VARIANTS.get((req.get("gender") or "").lower(), "")
    with tempfile.TemporaryDirectory() as tmp:
        wav = os.path.join(tmp, "speech.wav")
        subprocess.run(["espeak-ng", "-v", voice, "-w", wav, text], check=True)
        with open(wav, "rb") as f:
            return "audio/wav", f.read()


def speech2text(req):
    config = req.get("config") or {}
    language = config.get("languageCode") or ""
    if language.lower() not in (code.lower() for code in recognizer_languages()):
        raise BadRequest("languageCode not supported")
    try:
        audio = base64.b64decode(req.get("data") or "", validate=True)
    except ValueError:
        raise BadRequest("data is not base64")
    if not audio:
        raise BadRequest("data is empty")
    with tempfile.TemporaryDirectory() as tmp:
        source, wav = os.path.join(tmp, "in"), os.path.join(tmp, "in16k.wav")
        with open(source, "wb") as f:
            f.write(audio)
        if audio[:4] == b"RIFF":
            kind = ["-t", "wav"]
        elif config.get("encoding", "LINEAR16") == "LINEAR16":
            kind = ["-t", "raw", "-e", "signed", "-b", "16", "-c", "1", "-r", str(config.get("sampleRateHertz", 16000))]
        else:
            raise BadRequest("encoding not supported")
        if subprocess.run(["sox", "-D"] + kind + [source, "-r", "16000", "-c", "1", "-b", "16", wav]).returncode:
            raise BadRequest("audio can't be read")
        timed = bool(config.get("enableWordTimeOffsets"))
        out = subprocess.run(["pocketsphinx_continuous", "-infile", wav, "-logfn", os.devnull]
                             + (["-time", "yes"] if timed else []),
                             capture_output=True, text=True, check=True).stdout
    if not timed:
        return {"transcript": " ".join(out.split())}
    words = [{"word": w, "startTime": float(s), "endTime": float(e)}
             for w, s, e, _ in (line.split() for line in out.splitlines() if len(line.split()) == 4)
             if not (w.startswith("<") or w.startswith("["))]
    return {"transcript": " ".join(w["word"] for w in words), "words": words}


def language_list(query):
    try:
        display = Locale.parse(query.get("language", ["en"])[0], sep="-")
    except (ValueError, UnknownLocaleError):
        raise BadRequest("language not known")
    return {"languages": [{"code": code, "name": Locale.parse(code, sep="-").get_display_name(display)}
                          for code in recognizer_languages()]}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/v1/speech-lang-list":
            return self.send_error(404, "Not Found")
        self.answer(lambda: language_list(parse_qs(url.query)))

    def do_POST(self):
        routes = {"/v1/text2speech": text2speech, "/v1/speech2text": speech2text}
        route = routes.get(urlparse(self.path).path)
        if route is None:
            return self.send_error(404, "Not Found")
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.send_error(400, "body is not JSON")
        self.answer(lambda: route(req))

    def answer(self, work):
        try:
            result = work()
        except BadRequest as e:
            return self.send_error(400, str(e))
        except subprocess.CalledProcessError as e:
            return self.send_error(500, f"{e.cmd[0]} failed")
        kind, body = result if isinstance(result, tuple) else ("application/json", json.dumps(result).encode())
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
