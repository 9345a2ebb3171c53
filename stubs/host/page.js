// Part of the page side that stubs/host/stubs/EcoPage.java plays: a window with fetch, btoa and
// message events in Node, where the app's download channel script runs. Each input line is one
// JSON order from EcoPage: {"eval": script}, {"post": data} (a message carrying the page's port) or
// {"port": data} (a message on that port); each message that the page posts on its port is written
// out as one JSON line.
const vm = require('vm');
const port = {onmessage: null, postMessage: data => process.stdout.write(JSON.stringify(data) + '\n'), close() {}};
globalThis.window = new EventTarget();
require('readline').createInterface({input: process.stdin}).on('line', line => {
  const order = JSON.parse(line);
  if ('eval' in order) vm.runInThisContext(order.eval);
  else if ('post' in order) window.dispatchEvent(Object.assign(new Event('message'), {data: order.post, ports: [port]}));
  else if (port.onmessage) port.onmessage({data: order.port});
});
