// Stand-in for the AiDeal socket server (the service SocketClient talks to), for the example only:
// socket.io 2.x speaks the protocol of the Java client 1.0.x. It prints each event it receives, acks
// `init` with a reply object and then sends one `ReceiveCampaign`.
// Usage: AIDEAL_PORT=4567 node server.js (or node server.js 4567); listens on 127.0.0.1.
const port = Number(process.env.AIDEAL_PORT || process.argv[2] || 4567);
const server = require('http').createServer();
const io = require('socket.io')(server);

io.on('connection', (socket) => {
  console.log('server: connection');
  socket.use(([event, ...args], next) => {
    console.log('server: ' + event + ' ' + JSON.stringify(args.filter((a) => typeof a !== 'function')));
    next();
  });
  socket.on('init', (data, ack) => {
    ack({ status: 'ok', uuid: data.aiDealUuid, usid: data.aiDealUsid });
    socket.emit('ReceiveCampaign', { campaignId: 'campaign-1', badgePosition: 'right_top' });
  });
});

server.listen(port, '127.0.0.1', () => console.log('server: listening on 127.0.0.1:' + port));
