// Guion común de las páginas index*.html; cada página define videos (enlaces) y textos (su idioma).
function confirma() {
	if (confirm(textos.ask)) {
		var r = new XMLHttpRequest(); r.open("GET", "/delete-select", false); r.send(); location.reload();
	}
}
function confirmalite() {
	var r = new XMLHttpRequest(); r.open("GET", "/show-upgrade", true); r.send();
}
function reproduce(i) {
	if (i < videos.length) { var v = document.getElementById("player"); v.style.display = "block"; v.src = videos[i]; v.onended = function() { reproduce(i + 1); }; v.play(); }
}
// Envía los archivos uno a uno: upl (el archivo), Filename (su nombre) y cantidad (los del lote).
function envia() {
	var lista = document.getElementById("upl").files, estado = document.getElementById("estado");
	var i = 0;
	function siguiente() {
		if (i >= lista.length) { estado.textContent = textos.done; return; }
		var datos = new FormData();
		datos.append("Filename", lista[i].name);
		datos.append("cantidad", lista.length);
		datos.append("upl", lista[i], lista[i].name);
		estado.textContent = textos.sending + " " + (i + 1) + " / " + lista.length;
		var r = new XMLHttpRequest();
		r.open("POST", "/upload", true);
		r.onload = function() { i++; siguiente(); };
		r.onerror = function() { estado.textContent = textos.error; };
		r.send(datos);
	}
	siguiente();
	return false;
}
