// Stand-in for the AiDeal socket server (the service SocketClient talks to) and for Rollbar's item
// API (where RollbarExceptionHandler posts crash reports), for the example only.
// Socket: socket.io 2.x speaks the protocol of the Java client 1.0.x. It serves `/` and any `/<key>`
// namespace (SocketClient(apikey) puts the API key in the path), prints each event it receives, acks
// `init` with a reply object and then sends one `ReceiveCampaign` computed from that init: the
// campaign id from its ids, the badge position from the page type in its attributes.
// Rollbar: `POST /api/1/item/` prints the item it receives and answers with a result holding the
// uuid given to it, or an error for a body that is not JSON. It does not check the access token.
// Usage: AIDEAL_PORT=37610 node server.js (or node server.js 37610); listens on 127.0.0.1.
const port = Number(process.env.AIDEAL_PORT || process.argv[2] || 37610);
const { randomUUID } = require('crypto');
const server = require('http').createServer((request, response) => {
  if (request.method !== 'POST' || request.url !== '/api/1/item/') {
    response.writeHead(404);
    return response.end();
  }
  let body = '';
  request.on('data', (chunk) => (body += chunk));
  request.on('end', () => {
    let answer;
    try {
      console.log('rollbar: item ' + JSON.stringify(JSON.parse(body), null, 2));
      answer = { err: 0, result: { id: null, uuid: randomUUID() } };
    } catch (e) {
      answer = { err: 1, message: 'invalid JSON: ' + e.message };
    }
    response.writeHead(answer.err ? 400 : 200, { 'Content-Type': 'application/json' });
    response.end(JSON.stringify(answer));
  });
});
const io = require('socket.io')(server);
const badgePositions = { ITEM: 'right_top', CART: 'right_bottom' };

function serve(socket) {
  console.log('server: connection to ' + socket.nsp.name);
  socket.use(([event, ...args], next) => {
    console.log('server: ' + event + ' ' + JSON.stringify(args.filter((a) => typeof a !== 'function')));
    next();
  });
  socket.on('init', (data, ack) => {
    ack({ status: 'ok', uuid: data.aiDealUuid, usid: data.aiDealUsid });
    const pageType = (data.attributes || {}).pageType;
    socket.emit('ReceiveCampaign', {
      campaignId: 'campaign-' + data.aiDealUuid + '-' + data.aiDealUsid,
      badgePosition: badgePositions[pageType] || 'left_bottom',
    });
  });
}
io.on('connection', serve);
io.of(/^\/.+$/).on('connection', serve);

server.listen(port, '127.0.0.1', () => console.log('server: listening on 127.0.0.1:' + port));
