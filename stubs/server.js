// Stand-in for the shop's backend (it can't be had here): socket.io echoes each `message` as `responedata`;
// HTTP stores a POSTed body in a folder and answers its size in bytes, and serves GETs of the files there.
const http = require('http');
const fs = require('fs');
const path = require('path');
const { Server } = require('socket.io');

const port = Number(process.env.PORT || 8081);
const dir = process.env.FILES_DIR || path.join(__dirname, 'files');
fs.mkdirSync(dir, { recursive: true });

const server = http.createServer((req, res) => {
  const file = path.join(dir, path.basename(decodeURIComponent(req.url.split('?')[0])) || 'upload');
  if (req.method === 'POST') {
    const body = [];
    req.on('data', (chunk) => body.push(chunk));
    req.on('end', () => {
      const data = Buffer.concat(body);
      fs.writeFileSync(file, data);
      res.end(String(data.length));
    });
  } else if (fs.existsSync(file) && fs.statSync(file).isFile()) {
    res.setHeader('Content-Length', fs.statSync(file).size);
    fs.createReadStream(file).pipe(res);
  } else {
    res.statusCode = 404;
    res.end('not found');
  }
});

new Server(server).on('connection', (socket) => {
  socket.on('message', (msg) => socket.emit('responedata', msg));
});

server.listen(port, () => console.log('backend stand-in listening on ' + port));
