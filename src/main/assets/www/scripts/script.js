// Time Lock Wi-Fi transfer page script: login, folders, download, delete and upload.
function post(url, body, done) {
  var xhr = new XMLHttpRequest();
  xhr.open('POST', url, true);
  xhr.onload = function () { done(xhr.responseText); };
  xhr.onerror = function () { done('false'); };
  xhr.send(body);
}

function login() {
  var h = parseInt(document.getElementById('hour').value, 10);
  var m = parseInt(document.getElementById('minute').value, 10);
  post('/validate', h + ':' + m, function (result) {
    if (result === 'true') {
      window.location.href = '/';
    } else {
      document.getElementById('loginError').style.display = 'block';
    }
  });
  return false;
}

function logout() {
  var xhr = new XMLHttpRequest();
  xhr.open('GET', '/logout', true);
  xhr.onload = function () { window.location.href = '/'; };
  xhr.send();
  return false;
}

function newFolder() {
  var name = window.prompt('Folder name');
  if (name) {
    post('/iStorageAction_newFolder', name, function () { window.location.reload(); });
  }
  return false;
}

function enterPasscode() {
  var code = window.prompt('Secured folder password');
  if (code !== null) {
    post('/iStorageAction_enterPasscode', code, function (result) {
      if (result === 'true') {
        window.location.href = '/SECURED';
      } else {
        window.alert('Wrong password');
      }
    });
  }
  return false;
}

function downloadFile(url) {
  window.location.href = '/iStorageAction_downloadFile' + url;
  return false;
}

function deleteFile(url) {
  if (window.confirm('Delete this file?')) {
    post('/iStorageAction_deleteFile', url, function () { window.location.reload(); });
  }
  return false;
}

function setFilter(name) {
  var xhr = new XMLHttpRequest();
  xhr.open('GET', '/filter' + name, true);
  xhr.onload = function () { window.location.reload(); };
  xhr.send();
  return false;
}

function uploadFiles(files) {
  var left = files.length;
  if (left === 0) return;
  for (var i = 0; i < files.length; i++) {
    post('/iStorageAction_uploadFile?name=' + encodeURIComponent(files[i].name), files[i], function () {
      left--;
      if (left === 0) window.location.reload();
    });
  }
}

window.addEventListener('DOMContentLoaded', function () {
  var filters = { itemAll: 'All', itemImg: 'Images', itemVideo: 'Video' };
  Object.keys(filters).forEach(function (cls) {
    var links = document.getElementsByClassName(cls);
    for (var i = 0; i < links.length; i++) {
      links[i].onclick = function () { return setFilter(filters[cls]); };
    }
  });
  var zone = document.getElementById('dropZone');
  var input = document.getElementById('uploadInput');
  if (zone && input) {
    zone.onclick = function () { input.click(); };
    input.onchange = function () { uploadFiles(input.files); };
    zone.ondragover = function (e) { e.preventDefault(); zone.classList.add('hover'); };
    zone.ondragleave = function () { zone.classList.remove('hover'); };
    zone.ondrop = function (e) {
      e.preventDefault();
      zone.classList.remove('hover');
      uploadFiles(e.dataTransfer.files);
    };
  }
});
