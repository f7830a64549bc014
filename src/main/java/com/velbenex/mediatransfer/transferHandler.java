package com.velbenex.mediatransfer;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

/**
 * Lado que recibe de TransferSendHandler. Por archivo llega una cabecera (enteros little-endian:
 * -11, número de elemento desde 1, cantidad, tamaño del archivo, tamaño total, tipo 0 imagen
 * 1 vídeo, largo del nombre; luego el nombre) seguida de los bytes del archivo. Al terminar cada
 * archivo se contesta para que el otro envíe el siguiente.
 */
public class transferHandler extends SimpleChannelHandler {

	private static final int CABECERA = 28;
	MediatransferActivity media;
	/** bytes de la cabecera aún incompleta */
	private ChannelBuffer cabecera = ChannelBuffers.dynamicBuffer(ByteOrder.LITTLE_ENDIAN, 256);
	private FileOutputStream salida = null;
	private File archivo;
	private long restante = 0;		// bytes del archivo actual que faltan por llegar
	private long elemTam = 0;
	private int elemNum = 0;
	private int totalNum = 0;
	private int tipo = 0;
	private boolean terminado = false;
	private List<String> rutas = new ArrayList<String>();

	transferHandler(MediatransferActivity media) {
		this.media = media;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws IOException {
		ChannelBuffer entrada = (ChannelBuffer) e.getMessage();
		byte[] datos = new byte[entrada.readableBytes()];
		entrada.readBytes(datos);
		ChannelBuffer buf = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, datos);
		while (true) {
			if (salida == null) {
				if (buf != cabecera) {
					cabecera.writeBytes(buf);
					buf = cabecera;
				}
				if (!leeCabecera(ctx))
					break;
			}
			if (!buf.readable() && restante > 0)
				break;
			int n = (int) Math.min(restante, buf.readableBytes());
			buf.readBytes(salida, n);
			restante -= n;
			progressView progress = media.transfer.progress;
			if (progress != null)
				progress.actualizaProgreso((int) ((elemTam - restante) * 100 / Math.max(1, elemTam)));
			if (restante == 0)
				terminaArchivo(ctx);
			if (!buf.readable())
				break;
		}
		cabecera.discardReadBytes();
	}

	/**
	 * Lee la cabecera si ya llegó entera y abre el archivo de destino en el álbum elegido.
	 */
	private boolean leeCabecera(ChannelHandlerContext ctx) throws IOException {
		if (cabecera.readableBytes() < CABECERA
				|| cabecera.readableBytes() < CABECERA + cabecera.getInt(cabecera.readerIndex() + 24))
			return false;
		if (cabecera.readInt() != -11)
			throw new IOException("cabecera incorrecta");
		elemNum = cabecera.readInt();
		totalNum = cabecera.readInt();
		elemTam = cabecera.readInt() & 0xffffffffL;
		cabecera.readInt();		// tamaño total
		tipo = cabecera.readInt();
		byte[] nombre = new byte[cabecera.readInt()];
		cabecera.readBytes(nombre);
		String filename = new File(new String(nombre, "ISO-8859-1")).getName();

		String rutasd = media.getSelected().ruta();
		archivo = new File(rutasd, filename);
		int punto = filename.lastIndexOf('.');
		String base = punto > 0 ? filename.substring(0, punto) : filename;
		String extension = punto > 0 ? filename.substring(punto) : "";
		for (int indice = 1; archivo.exists(); indice++)
			archivo = new File(rutasd, base + " " + indice + extension);
		salida = new FileOutputStream(archivo);
		restante = elemTam;

		if (!media.transfer.recibe) {
			media.transfer.recibe = true;
			// Atrás en la pantalla de progreso (stoptransfer) corta esta conexión
			media.transfer.future = ctx.getChannel().getCloseFuture();
			media.runOnUiThread(new Runnable() {
				public void run() {
					media.muestraProgresoTransfer();
				}
			});
		}
		progressView progress = media.transfer.progress;
		if (progress != null) {
			progress.setTexto(progress.getResources().getString(R.string.RECELEMS));
			progress.setTextonum(elemNum, totalNum);
		}
		return true;
	}

	private void terminaArchivo(ChannelHandlerContext ctx) throws IOException {
		salida.close();
		salida = null;
		rutas.add(archivo.getAbsolutePath());
		Log.i("transfer", "recibido " + archivo);
		progressView progress = media.transfer.progress;
		if (progress != null) {
			Bitmap bmp = null;
			if (tipo == 0) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inSampleSize = 4;
				bmp = BitmapFactory.decodeFile(archivo.getPath(), o);
				if (bmp != null)
					bmp = ExifUtil.rotateBitmap(archivo.getPath(), bmp);
			}
			progress.setImg(bmp);
		}
		if (elemNum >= totalNum)
			terminado = true;
		// respuesta: el emisor pasa al siguiente archivo
		ChannelBuffer respuesta = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, 4);
		respuesta.writeInt(elemNum);
		ctx.getChannel().write(respuesta);
		if (terminado)
			termina();
	}

	/**
	 * Tras el último archivo: los añade a la galería, avisa y cierra el progreso.
	 */
	private void termina() {
		new MediaScannerWrapper(media, rutas).scan();
		final progressView progress = media.transfer.progress;
		if (progress != null)
			progress.setTexto(progress.getResources().getString(R.string.ENDREC));
		final String seltext = media.getString(R.string.ENDRECMSG);
		media.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(media, seltext, Toast.LENGTH_LONG).show();
				if (progress != null)
					progress.cierraProgreso();
				media.terminaProgreso();
			}
		});
	}

	/**
	 * Un corte antes del final cierra el progreso y muestra cuántos archivos llegaron.
	 */
	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		if (terminado || (elemNum == 0 && salida == null))
			return;
		if (salida != null) {
			try {
				salida.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			archivo.delete();
			salida = null;
		}
		final String msg = String.format(media.getString(R.string.TRANSFERERROR), rutas.size());
		media.runOnUiThread(new Runnable() {
			public void run() {
				progressView progress = media.transfer.progress;
				if (progress != null)
					progress.cierraProgreso();
				media.terminaProgreso();
				new AlertDialog.Builder(media).setTitle("Error")
						.setMessage(msg)
						.setNeutralButton(media.getString(R.string.CLOSE), null).show();
			}
		});
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		e.getCause().printStackTrace();
		e.getChannel().close();
	}
}
