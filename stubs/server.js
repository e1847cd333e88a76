// Stand-in for the app's server: run with Node.js and no packages (`node stubs/server.js`; PORT sets the
// port, 3000 by default, where GlobalValues.vc_host_url points). Its users, reports and alerts come from
// stubs/datos.json; status changes last while it runs; images come from stubs/imagenes/.
const http = require('http');
const fs = require('fs');
const path = require('path');

const datos = JSON.parse(fs.readFileSync(path.join(__dirname, 'datos.json'), 'utf8'));
const ESTATUS = { 1: 'Solicitado', 2: 'Tomado', 3: 'Finalizado' };

const conEstatus = (item) => Object.assign({}, item, { vc_estatus: ESTATUS[item.id_estatus] });

function login(form) {
  const usuario = datos.usuarios.find((u) => u.vc_email === form.get('vc_email'));
  if (!usuario) return { texto: 'El correo no está registrado.' };
  if (usuario.vc_password !== form.get('vc_password')) return { texto: 'La contraseña es incorrecta.' };
  const { id, sn_activo, dt_registro, vc_nombre, vc_apellido, vc_email } = usuario;
  return { texto: 'Inicio de sesión correcto.', usuario: { id, sn_activo, dt_registro, detalle: { vc_nombre, vc_apellido, vc_email } } };
}

function cambiarEstatus(lista, id, idUsuario, form) {
  const item = lista.find((x) => x.id === id && x.id_usuario === idUsuario);
  const estatus = Number(form.get('nu_estatus'));
  if (!item) return { error: `No existe el registro ${id} para este usuario.` };
  if (!ESTATUS[estatus]) return { error: `El estatus ${form.get('nu_estatus')} no existe.` };
  item.id_estatus = estatus;
  return { texto: 'Estatus actualizado.' };
}

function responder(req, body) {
  const form = new URLSearchParams(body);
  const url = decodeURIComponent(req.url.split('?')[0]);
  let m;
  if (req.method === 'POST' && url === '/app/api/login/control') return login(form);
  if (req.method === 'GET' && (m = url.match(/^\/app\/api\/(denuncias|panico)\/control\/([^/]+)$/))) {
    const lista = m[1] === 'denuncias' ? datos.denuncias : datos.panicos;
    return lista.filter((x) => x.id_usuario === m[2]).map(conEstatus);
  }
  if (req.method === 'POST' && (m = url.match(/^\/app\/api\/(denuncias|panicos)\/([^/]+)\/control\/([^/]+)$/))) {
    return cambiarEstatus(m[1] === 'denuncias' ? datos.denuncias : datos.panicos, m[2], m[3], form);
  }
  return null;
}

const server = http.createServer((req, res) => {
  const imagen = req.url.match(/^\/images\/denuncias\/([^/?]+)$/);
  if (req.method === 'GET' && imagen) {
    return fs.readFile(path.join(__dirname, 'imagenes', path.basename(decodeURIComponent(imagen[1]))), (err, bytes) => {
      res.writeHead(err ? 404 : 200, { 'Content-Type': 'image/png' });
      res.end(err ? undefined : bytes);
    });
  }
  let body = '';
  req.on('data', (chunk) => (body += chunk));
  req.on('end', () => {
    const respuesta = responder(req, body);
    res.writeHead(respuesta ? 200 : 404, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(respuesta || { error: 'No encontrado.' }));
  });
});

server.listen(Number(process.env.PORT || 3000), 'localhost', () => {
  console.log(`Servidor en http://localhost:${server.address().port}`);
});
