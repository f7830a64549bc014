/*
 * Sends a list of files over a Netty channel one at a time, each as a header packet carrying the
 * first data bytes, followed by raw data chunks. On connect the first file is opened (JPEG and PNG
 * images are first resized when a quality is set), and every finished write starts a new thread
 * that reads and writes the next chunk from the shared stream until nothing more is read. The
 * thread that called enviaArchivo polls the enviando flag until that last chunk is done. Any
 * message from the peer moves on to the next file. After the last file the handler marks the
 * transfer finished, disconnects and closes the progress view; a disconnect before that shows an
 * error dialog.
 */
package com.velbenex.mediatransfer;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

public class TransferSendHandler extends SimpleChannelHandler{
	
	
	private volatile boolean enviando;		// Flag, true mientras el envio del archivo actual no ha terminado
	private int elemTam=0;				// Tamańo en bytes del elemento que se envia
	private int elemNum=0;				// Elemento que se envia en una cola de envio
	private int totalNum=0;			// Total de elementos a enviar
	/**
	 * Sum of all file sizes, built in the constructor; enviaArchivo swaps in the resized size when
	 * an image is shrunk.
	 */
	private int totalTam = 0;
	private int tipo=0;
	/**
	 * Bytes of the current file already put into packets; enviaChunck compares it with elemTam to
	 * stop reading, and both methods use it for progress.
	 */
	private long elemPrg = 0;
	private boolean terminado=false;
	List<File> filelist=new ArrayList<File>();
	/**
	 * Index into filelist of the file in flight; messageReceived increments it together with
	 * elemNum, so the two stay equal.
	 */
	private int factual=0;
	private Channel canal=null;
	/**
	 * Shared between enviaArchivo and the chunk threads it starts; each file gets a new stream,
	 * closed when its last chunk has been read.
	 */
	FileInputStream inputStream = null;
	/**
	 * Data bytes per chunk packet; it also sets how much room the header packet leaves for file
	 * data.
	 */
	private int packet = 20096;
	MediatransferActivity media;
	progressView progress;
	/**
	 * Time of the last progress update, which enviaChunck uses to update at most once every 200
	 * ms.
	 */
	long update;
	
	/**
	 * Sizes are read when the handler is built, and a missing file has length 0. The += narrows
	 * each long length to int, so totals above Integer.MAX_VALUE wrap.
	 */
	TransferSendHandler(List<String> selectedlist,MediatransferActivity media ,progressView progress){
		this.media=media;
		this.progress=progress;
		totalNum=selectedlist.size();
		for (String elem:selectedlist){
			File auxfile=new File(elem);
			totalTam+=auxfile.length();
			filelist.add(auxfile);
		}
		
	}
	
	/**
	 * Blocks the calling thread until the whole file is sent. It writes the header packet with the
	 * first data, and that write's listener starts the chunk chain that finally clears enviando.
	 */
	public void enviaArchivo(){
		enviando=false;
		File auxfile=filelist.get(factual);
		String path = auxfile.getName().toLowerCase();
		// With no dot, lastIndexOf gives -1 and the whole name becomes the extension, e.g.
		// "readme" gives "readme", which is type 1.
		String extension=path.substring(path.lastIndexOf('.')+1,path.length()).toLowerCase();
		if (extension.equals("jpg") || extension.equals("png") || extension.equals("jpeg") || extension.equals("bmp") || extension.equals("gif")){
			tipo = 0;
		} else {
			tipo=1;
		}

		// a file that can't be opened leaves no stream, not the previous file's closed one
		inputStream = null;
		try {
			int quality =media.tranview.quality;
			// gif and bmp count as images (tipo 0) but are sent unresized. Quality 1 scales to 960
			// and any other nonzero value to 1280.
			if ((extension.equals("jpg") || extension.equals("png") || extension.equals("jpeg")) && quality!=0){
				ImageResize imgresize = new ImageResize(media.rutatmp);
				File resizedFile=null;
				if (quality==1)
					resizedFile=imgresize.resize(auxfile.getAbsolutePath(),960.0f,false);
				else
					resizedFile=imgresize.resize(auxfile.getAbsolutePath(),1280.0f,false);
				elemTam = (int)resizedFile.length();
				// the total counts the resized copy in place of the original
				totalTam += elemTam - (int)auxfile.length();
				inputStream = new FileInputStream(resizedFile);
			}
			else{
				inputStream = new FileInputStream(auxfile);
				elemTam = (int)auxfile.length();
			}
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		if (inputStream==null){
			System.out.println("FILE NULL");
			progress.cierraProgreso();
			// the peer is waiting for this file: the cut ends the transfer on both phones
			canal.close();
			return;
		}
		elemPrg=0;
		if (tipo==0)
			progress.setTexto(progress.getResources().getString(R.string.SPHOTO));
		else
			progress.setTexto(progress.getResources().getString(R.string.SVIDEO));
		progress.setTextonum(elemNum+1,totalNum);
		
		Log.i("Envia","nuevo");
		
		
		ChannelBuffer buf=creaPackagenew(path);
		try {
			// The header takes 28 bytes plus the name, so this first read fills at most the
			// remaining packet - 4 = 20092 bytes.
			int fin=buf.writeBytes(inputStream,buf.writableBytes());
		
			elemPrg+=fin;
			update=System.currentTimeMillis();
			// Example: 20092 of 100460 bytes gives 20. An empty file gives 0f/0 = NaN, which the
			// cast turns into 0.
			int prg=(int)(((float)(elemPrg)/elemTam)*100);
			progress.actualizaProgreso(prg);
			ChannelFuture cf=canal.write(buf);
			enviando=true;
			// Each finished write starts enviaChunck on a new thread instead of running it inside
			// the listener.
			cf.addListener(new ChannelFutureListener(){

				@Override
				public void operationComplete(ChannelFuture future) {
					new Thread(){
						public void run(){
							enviaChunck();
						}
					}.start();
					
				}});
		} catch (IOException e) {
			e.printStackTrace();
			enviando=false;
		}
		// Espera a que termine el envio del archivo actual
		while (enviando){
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Older header layout: five ints, then the first three name characters, leaving exactly packet
	 * bytes for data. The name needs at least three characters or charAt throws.
	 */
	ChannelBuffer creaPackageold(String nombre){
		ByteBuffer buf=ByteBuffer.allocate(packet+23);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		ChannelBuffer out=ChannelBuffers.copiedBuffer(buf);
		// copiedBuffer leaves the writer index at the end of the zero-filled copy; setting it back
		// to 0 makes the whole capacity writable.
		out.resetWriterIndex();
		out.writeInt(elemNum+1);	//Elemento actual
		out.writeInt(totalNum); 	//cantidad de imagenes
		out.writeInt(elemTam);	//Tamańo imagen actual
		out.writeInt(totalTam);	//Tamańo total de todas las imagenes
		out.writeInt(tipo);		//Tipo de archivo a enviar 0:imagen 1:video
		// primeros 3 caracteres del nombre
		for (int n=0;n<3;n++){
			out.writeByte(nombre.charAt(n));
		}
		return out;
	}
	
	/**
	 * Header: the int -11, then the element number (1-based), file count, file size, total size,
	 * type and name length as ints, then one byte per name character (the char's low 8 bits).
	 * Example: "a.jpg" gives a buffer of packet + 29 with 33 header bytes.
	 */
	ChannelBuffer creaPackagenew(String nombre){
		ByteBuffer buf=ByteBuffer.allocate(packet+24+nombre.length());
		buf.order(ByteOrder.LITTLE_ENDIAN);
		ChannelBuffer out=ChannelBuffers.copiedBuffer(buf);
		out.resetWriterIndex();
		out.writeInt(-11);
		out.writeInt(elemNum+1);	//Elemento actual
		out.writeInt(totalNum); 	//cantidad de imagenes
		out.writeInt(elemTam);		//tamańo del archivo actual
		out.writeInt(totalTam);		//tamańo total a enviar
		out.writeInt(tipo);			//0=imagen  1=video
		out.writeInt(nombre.length());
		for (int n=0;n<nombre.length();n++){
			out.writeByte(nombre.charAt(n));
		}
		return out;
	}
	
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		
		// canal must be set before enviaArchivo runs, because it writes to the channel and closes
		// it when the file cannot be opened.
		canal=e.getChannel();
		terminado=false;
		// connect() vuelve solo después del primer archivo: Atrás (stoptransfer) corta ya esta conexión
		media.transfer.future=canal.getCloseFuture();
		enviaArchivo();
	}
	

	/**
	 * Reads up to packet bytes and writes them, and each write completion schedules the next call,
	 * so chunks go out one after another. When nothing is read (fin not positive), the file is
	 * finished.
	 */
	public void enviaChunck(){
		ByteBuffer buf = null;
		
		try {
			buf=ByteBuffer.allocate(packet);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			ChannelBuffer out=ChannelBuffers.copiedBuffer(buf);
			out.resetWriterIndex();
			int fin=0;
			// available() is checked along with the byte count, so a stream that reports 0
			// available ends the file even below elemTam.
			if (elemPrg<elemTam && inputStream.available()>0){
				fin=out.writeBytes(inputStream,packet);
				elemPrg+=fin;
				long current=System.currentTimeMillis();
				if (current-update>200){
					int prg=(int)(((float)(elemPrg)/elemTam)*100);
					progress.actualizaProgreso(prg);
					update=current;
				}
			}
			if (fin>0){
				canal.write(out).addListener(new ChannelFutureListener (){

					@Override
					public void operationComplete(ChannelFuture future) {
						new Thread(){
							public void run(){
								enviaChunck();
							}
						}.start();
					}});
			}else{
				if (progress!=null ){
					String filename=filelist.get(factual).getName();
					int ini=filename.lastIndexOf('.');
					String extension="";
					// Example: "photo." has its dot last, so extension stays empty; "clip" has no
					// dot, so ini is -1 and the whole name becomes the extension.
					if ((ini+1) < filename.length())
						extension=filename.substring(filename.lastIndexOf('.')+1,filename.length()).toLowerCase();
				
					if (extension.equals("jpg")|| extension.equals("png")||extension.equals("jpeg")||extension.equals("gif")||extension.equals("bmp")){
	                	// The thumbnail comes from the original file in filelist, not the resized
	                	// copy. A null from decodeFile skips ExifUtil and is passed to setImg as
	                	// is.
	                	Bitmap bmp=decodeFile(filelist.get(factual));
						if (bmp!=null)
							bmp=ExifUtil.rotateBitmap(filelist.get(factual).getPath(), bmp);
						progress.setImg(bmp);
					}else
						progress.setImg(null);
					Runtime.getRuntime().gc();
				}
				try {
					Log.i("mediatransfer","cierra");
					// Clearing enviando releases the waiting enviaArchivo.
					enviando=false;inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Decodes twice: first only the bounds, then the pixels with a power-of-two inSampleSize. The
	 * target is the display width, replaced by 1000 when it is 0 or less, or 1100 or more.
	 * Example: a 4000×3000 image on a 720-wide display: scale goes 1, 2, 4 while both halved sides
	 * stay at or above 720, and stops at 4, so it decodes about 1000×750.
	 */
	private Bitmap decodeFile(File f){
	    try {
	        //Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        FileInputStream in = new FileInputStream(f);
	        BitmapFactory.decodeStream(in,null,o);
	        in.close();

	        //The new size we want to scale to
	        int REQUIRED_SIZE=media.getWindowManager().getDefaultDisplay().getWidth();
	        if (REQUIRED_SIZE <=0 || REQUIRED_SIZE >= 1100)
	        	REQUIRED_SIZE=1000;

	        //Find the correct scale value. It should be the power of 2.
	        int scale=1;
	        while(o.outWidth/scale/2>=REQUIRED_SIZE && 
	              o.outHeight/scale/2>=REQUIRED_SIZE)
	            scale*=2;

	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize=scale;
	        in = new FileInputStream(f);
	        Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
	        in.close();
	        return bitmap;
	    } catch (IOException e) {}
	    return null;
	}
	/**
	 * Every incoming message counts as the end of the current file, whatever its content. For the
	 * next file it calls enviaArchivo, which blocks this thread until that file is sent.
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		factual++;
		elemNum++;
		if (filelist.size()>factual){
			enviaArchivo();
		}else{
			// terminado is set before the disconnect so that channelDisconnected skips the error
			// dialog.
			terminado=true;
			media.terminaProgreso();
			e.getChannel().disconnect();
			progress.setTexto(progress.getResources().getString(R.string.ENDREC));
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			final String seltext=media.getString(R.string.TRANSFERCOMPLETE);
			media.runOnUiThread(new Runnable(){
				public void run(){
					Toast.makeText(media, seltext, Toast.LENGTH_LONG).show();
				}
			});
			progress.cierraProgreso();
		}
	}
	
	  //This method is called as soon as the channel is disconnected
	  @Override
	  public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		  //Let the user know of the error:
		  if (!terminado){
			  // elemNum counts the files already confirmed by the peer, e.g. 2 when the third file
			  // was cut off.
			  final String seltext=String.format(media.getString(R.string.TRANSFERERRORSEND),elemNum);
			  media.runOnUiThread(new Runnable(){
				  public void run(){
						progress.cierraProgreso();
					  new AlertDialog.Builder(media)
						.setTitle("Error")
						.setMessage(seltext)
						.setNeutralButton(media.getString(R.string.CLOSE),null)
						.show();
				  }
			  });
		  }
	  }
	  
	  //Handling the exception
	  @Override
	  public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
	  {    
	    //close the channel
	    e.getCause().printStackTrace();
		// Closing fires channelDisconnected, which shows the error dialog unless terminado was
		// set.
		e.getChannel().close();
	  }
	@Override
	public void writeComplete(ChannelHandlerContext ctx,
			WriteCompletionEvent e) {
		
	}
}
