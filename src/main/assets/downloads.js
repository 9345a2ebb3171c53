// Page side of the app's download channel (FileDownloads). The app posts the message
// eco-android-download-v1 with one port; ecoAndroidDownload fetches a file from the site and posts
// "begin", then answers each "pull" with one base64 "chunk" of at most 49,152 bytes; "end" drops
// the file and a failed fetch posts "error".
(function () {
  if (window.ecoAndroidDownload) return;
  var CHUNK = 49152, port = null, file = null;

  function send(packet) {
    if (port) port.postMessage(JSON.stringify(packet));
  }

  // The file name from Content-Disposition, else the hint, else the URL's last path segment.
  function name(response, url, hint) {
    var disposition = response.headers.get('Content-Disposition') || '';
    var match = /filename\*=UTF-8''([^;]+)/i.exec(disposition) || /filename="?([^";]+)"?/i.exec(disposition);
    var raw = match ? match[1] : hint || new URL(url).pathname.split('/').pop();
    try { return decodeURIComponent(raw); } catch (malformed) { return raw; }
  }

  window.addEventListener('message', function (event) {
    if (event.data !== 'eco-android-download-v1' || !event.ports || !event.ports[0]) return;
    port = event.ports[0];
    port.onmessage = function (message) {
      if (message.data === 'end') file = null;
      if (message.data !== 'pull' || !file) return;
      var part = file.bytes.subarray(file.offset, file.offset + CHUNK), text = '';
      file.offset += part.length;
      for (var i = 0; i < part.length; i += 8192) text += String.fromCharCode.apply(null, part.subarray(i, i + 8192));
      send({kind: 'chunk', data: btoa(text)});
    };
  });

  window.ecoAndroidDownload = function (url, hint, type) {
    fetch(url, {credentials: 'same-origin'}).then(function (response) {
      if (!response.ok) throw new Error('HTTP ' + response.status);
      return response.arrayBuffer().then(function (buffer) {
        // A file still being saved stays; the app refuses this begin with a notice.
        if (!file) file = {bytes: new Uint8Array(buffer), offset: 0};
        send({kind: 'begin', size: buffer.byteLength, name: name(response, url, hint),
          type: response.headers.get('Content-Type') || type});
      });
    }).catch(function () {
      send({kind: 'error'});
    });
  };
})();
