/*
 * Runs peer discovery and file transfer over the local network for the activity that owns this
 * controller. iniciaServicios builds a JmDNS instance on the Wi-Fi address, starts a Netty server
 * on port 8000 whose connections go to transferHandler, and advertises it. buscaServicios browses
 * two service types and keeps listService (resolved peers) and servicios (names shown by tranview)
 * growing in step. sendfiles records the chosen peer index, files and quality. iniciaEnvio then
 * connects to that peer through TransferSendHandler and blocks until the channel closes.
 * detieneServicio tears discovery and the server down and clears both lists so iniciaServicios can
 * run again; reiniciaDNS needs jmdns created first.
 */
package com.velbenex.mediatransfer;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioServerSocketChannelFactory;

public class transfercontroller {

    /**
     * mDNS service type used both to browse for peers and, at registration, to advertise this
     * device.
     */
    private static String type= "_mediashare._tcp.local.";
    /**
     * Listener for the main service type; static, so it is shared by every instance of this class
     * and overwritten by the latest buscaServicios call.
     */
    private static ServiceListener listener;
    private static ServiceListener listener7;
    JmDNS jmdns;
    MediatransferActivity mediaTransfer;
    /**
     * Resolved peers, one per distinct first address; sendfiles picks an entry by its position
     * here.
     */
    List<ServiceInfo> listService = new ArrayList<ServiceInfo>();
    /**
     * Display names fed to tranview, or a single placeholder string while no peer is known.
     */
    List<String> servicios = new ArrayList<String>();
    public progressView progress;
    /**
     * File list and target peer chosen by sendfiles and read later by iniciaEnvio; it returns
     * early while either is null.
     */
    List<String> filessend;
    ServiceInfo hostsend;
    int squality = 0;

    /**
     * Seeds servicios with one placeholder, chosen by mediaTransfer.haywifi, so the shown list is
     * never empty before discovery starts.
     */
    public  transfercontroller(MediatransferActivity mediaTransfer)
    {
        this.mediaTransfer = mediaTransfer;
        if(mediaTransfer.haywifi)
            servicios.add(mediaTransfer.getString(R.string.SEARCHING));
        else
            servicios.add(this.mediaTransfer.getString(R.string.LNOWIFI));
    }
    /**
     * Server side kept across calls: serverc is the bound listening channel, used by stoptransfer
     * and closed in detieneServicio.
     */
    ServerBootstrap bootstrap = null;
    public boolean envia =false;
    public boolean recibe =false;
    /**
     * Active connection; iniciaEnvio sets it, and stoptransfer disconnects it in preference to the
     * server channel.
     */
    ChannelFuture future = null;
    Channel serverc = null;
    boolean iniciado = false;
    boolean iniciando = false;



    public void iniciaServicios(){

        // Re-entry guard: iniciando blocks a second call while this one runs and is always cleared
        // at the end, but iniciado is set only if no IOException escaped and port 8000 was bound,
        // so a failed start can be retried.
        if(iniciado || iniciando)
            return;
        else
            iniciando = true;

        try {
            WifiManager wifiMgr= (WifiManager) mediaTransfer.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if(jmdns==null){
                // Lifts the thread's StrictMode policy so that, on a thread where it applies, the
                // name lookups and JmDNS socket setup below are not rejected.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                InetAddress addr0 = null;
                int ip_n = wifiMgr.getDhcpInfo().ipAddress;
                // A DHCP address of 0 means none is reported; the address is then taken as a
                // string from Utils.getIPAddress(true) instead.
                if(ip_n==0)
                {
                    addr0 = InetAddress.getByName(Utils.getIPAddress(true));
                }

                else {
                    int ip_h = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(ip_n) : ip_n;
                    byte[] addr_b = BigInteger.valueOf(ip_h).toByteArray();

                    addr0 = InetAddress.getByAddress(addr_b);
                }
                // The instance name is the resolved address's toString, which holds the host name
                // and address; buscaServicios runs only when jmdns is newly created here.
                jmdns = JmDNS.create(addr0, InetAddress.getByName(addr0.getHostName()).toString());
                buscaServicios();
            }

            //Server
            bootstrap = new ServerBootstrap(
                    new OioServerSocketChannelFactory(
                            Executors.newCachedThreadPool(),
                            Executors.newCachedThreadPool()));
            // Options prefixed "child." apply to each accepted connection: no Nagle delay and a 1
            // MiB receive buffer; reuseAddress lets port 8000 be bound again soon after a close.
            bootstrap.setOption("reuseAddress", true);
            bootstrap.setOption("child.tcpNoDelay", true);
            bootstrap.setOption("child.receiveBufferSize", 1024 * 1024);


            bootstrap.setPipelineFactory(new ChannelPipelineFactory() {

                @Override
                public ChannelPipeline getPipeline() throws Exception {
                    // Each accepted connection gets its own transferHandler instance, so
                    // per-transfer state is not shared between peers.
                    return Channels.pipeline(new transferHandler(mediaTransfer));
                }
            });

            try{
                if(mediaTransfer!=null)
                    mediaTransfer.webview.setHostname(getIpAddr());
                if(jmdns!=null){
                    int port = 8000;
                    // Binding a taken port throws ChannelException, caught below. The port
                    // actually bound is read back before being advertised under Build.DEVICE with
                    // the TXT text "v11 and".
                    serverc = bootstrap.bind(new InetSocketAddress(port));
                    port = ((InetSocketAddress) serverc.getLocalAddress()).getPort();
                    ServiceInfo serviceInfo = ServiceInfo.create(type, Build.DEVICE,
                            port, "v11 and");
                    serviceInfo.setText("v11 and".getBytes());
                    jmdns.registerService(serviceInfo);
                }}catch(ChannelException e ){
                e.printStackTrace();
                // The early return skips the reset at the end, so iniciando is cleared here;
                // iniciado stays false, so a later call tries again.
                iniciando = false;
                return;
                }

            iniciado = true;
        } catch (IOException e) {

            // An IOException from the address lookup or JmDNS.create lands here; iniciado stays
            // false and the start can be retried.
            e.printStackTrace();
        }
        iniciando = false;
    }





    /**
     * Needs jmdns from iniciaServicios. Logs the JmDNS cache, drops both current listeners and
     * registers fresh ones, then logs every address of the services of the main type that
     * jmdns.list returns.
     */
    public  void reiniciaDNS(  ){

        Log.i("servicio","DIR:"+ ((JmDNSImpl)jmdns).getCache().toString());
        jmdns.removeServiceListener(transfercontroller.type, listener);
        jmdns.removeServiceListener("_mediashare7._tcp.local.", listener7);


        buscaServicios();


        ServiceInfo[] services = jmdns.list(type);
        for (int i=0; i < services.length; i++) {
            ServiceInfo info = services[i];
            if(info.getInetAddresses()!=null && info.getInetAddresses().length>0) {
                for(int ii=0; ii < info.getInetAddresses().length;ii++)
                {   Log.i("servicio","DIR:"+info.getInetAddresses()[ii].getHostAddress());}
            }
        }


    }
    public String getIpAddr() {
        String ip = "";
        int nip=0;
        WifiManager wifiManager = (WifiManager) mediaTransfer.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        nip = wifiInfo.getIpAddress();
        if(nip>0)
        {
            ip = String.format("%d.%d.%d.%d",
                    (nip & 0xff),
                    (nip >> 8 & 0xff),
                    (nip >> 16 & 0xff),
                    (nip >> 24 & 0xff));
        }
        return ip;
    }

    public void buscaServicios()
    {
        // Without jmdns nothing is registered; iniciaServicios calls this once it has created one.
        if(jmdns==null)
            return;

        // The listeners are static and replaced on every call. reiniciaDNS removes the previous
        // listeners before calling this again.
        listener= new ServiceListener() {
            public void serviceResolved(ServiceEvent event) {
                ServiceInfo info = event.getInfo();
                String dir = null;
                // Only the first address identifies the peer; the rest are only logged.
                if(info.getInetAddresses()!=null && info.getInetAddresses().length>0) {
                    for(int i=0; i < info.getInetAddresses().length;i++)
                    {   Log.i("servicio","DIR:"+info.getInetAddresses()[i].getHostAddress());}
                    dir = info.getInetAddresses()[0].getHostAddress();
                }



                Log.i("servicio"," encontrado="+event.getInfo().getQualifiedName()+"dir:"+dir+"Port:"+info.getPort()+"TEXT:"+info.getNiceTextString()
                );
                String ipaddr = getIpAddr();
                // Ignores this device's own advertisement, which comes back through the same
                // multicast lookup, and an info that has no address yet.
                if(dir==null || (ipaddr!=null && dir.equals(ipaddr)))
                    return;
                // Deduplicates by first address: a peer already in listService, perhaps seen under
                // the other service type, is not added twice.
                boolean encontrado = false;
                Iterator<ServiceInfo> itr = listService.iterator();
                // parsenombre strips the service-type suffix, so "Pixel._mediashare._tcp.local."
                // shows as "Pixel".
                String nombre = parsenombre(event.getInfo().getQualifiedName());
                while (itr.hasNext())
                {
                    ServiceInfo obj = itr.next();
                    String dire = null;
                    if(obj.getInetAddresses()!=null && obj.getInetAddresses().length>0) {
                        dire = obj.getInetAddresses()[0].getHostAddress();

                    }
                    if(dir.equals(dire)) {
                        encontrado = true;
                        break;
                    }

                }

                if(encontrado == false) {
                    listService.add(event.getInfo());
                    // Placeholders are removed before the name is appended, so once a peer appears
                    // servicios holds peer names added in the same order as listService entries.
                    servicios.remove(mediaTransfer.getString(R.string.SEARCHING));
                    servicios.remove(mediaTransfer.getString(R.string.LNOWIFI));
                    Log.i("servicio"," add="+event.getInfo().getQualifiedName());
                    servicios.add(nombre);
                    mediaTransfer.tranview.updateLista();
                }


            }

            // Drops the first listService entry that matches, together with the placeholders and
            // the entry's name in servicios, then restores the searching placeholder if the list
            // becomes empty.
            public void serviceRemoved(ServiceEvent event) {
                Log.i("Service"," removed="+event.getInfo().getQualifiedName());

                Iterator<ServiceInfo> itr = listService.iterator();
                ServiceInfo info = event.getInfo();
                String dire = null;
                if(info.getInetAddresses()!=null && info.getInetAddresses().length>0) {
                    for(int i=0; i < info.getInetAddresses().length;i++)
                    {   Log.i("servicio","DIR:"+info.getInetAddresses()[i].getHostAddress());}
                    dire = info.getInetAddresses()[0].getHostAddress();
                }
                while (itr.hasNext())
                {
                    ServiceInfo obj = itr.next();

                    Log.i("Service","name="+ parsenombre(obj.getQualifiedName())+" busname"+obj.getName());
                    String dir2 = null;
                    if(obj.getInetAddresses()!=null && obj.getInetAddresses().length>0)
                        dir2 = obj.getInetAddresses()[0].getHostAddress();

                    // a removal event carries no address: the peer is then matched by its name
                    if(dire==null ? obj.getQualifiedName().equals(info.getQualifiedName()) : dire.equals(dir2))
                    {
                        // Removing during iteration is safe only because the loop breaks right
                        // after.
                        listService.remove(obj);

                        servicios.remove(mediaTransfer.getString(R.string.SEARCHING));
                        servicios.remove(mediaTransfer.getString(R.string.LNOWIFI));
                        servicios.remove(obj.getName());
                        if(servicios.size()==0)
                            servicios.add(mediaTransfer.getString(R.string.SEARCHING));
                        mediaTransfer.tranview.updateLista();
                        break;
                    }

                }


            }

            // Asks JmDNS to resolve the new service with a 20 ms timeout; the address and TXT data
            // then arrive through serviceResolved.
            public void serviceAdded(ServiceEvent event) {
                jmdns.requestServiceInfo(event.getType(), event.getName(), 20);
            }
        };
        jmdns.addServiceListener(type, listener);

        //busca servicios _mediashare7 (iOS)
        listener7= new ServiceListener() {
            // Same flow as the main-type listener, except that the shown name comes from the TXT
            // record instead of the qualified name.
            public void serviceResolved(ServiceEvent event) {
                ServiceInfo info = event.getInfo();
                String dir = null;
                if(info.getInetAddresses()!=null && info.getInetAddresses().length>0) {
                    for(int i=0; i < info.getInetAddresses().length;i++)
                    {   Log.i("servicio","DIR:"+info.getInetAddresses()[i].getHostAddress());}
                    dir = info.getInetAddresses()[0].getHostAddress();
                }



                Log.i("servicio"," encontrado="+event.getInfo().getQualifiedName()+"dir:"+dir+"Port:"+info.getPort()+"TEXT:"+info.getNiceTextString()
                );
                String ipaddr = getIpAddr();
                if(dir==null || (ipaddr!=null && dir.equals(ipaddr)))
                    return;
                boolean encontrado = false;
                Iterator<ServiceInfo> itr = listService.iterator();
                // device name comes from the "_d=" entry of the TXT record
                String nombre = event.getInfo().getNiceTextString();
                String platform ="iOS";
                // The name runs from after "_d=" up to the next backslash: in "..._d=Tablet\..."
                // pos2 stops at the backslash and platform becomes "Tablet". With no backslash
                // after it, or no "_d=" at all, platform stays "iOS".
                int pos = nombre.indexOf("_d=");
                if(pos>-1) {
                    int pos2 = pos + 3;
                    while (pos2<nombre.length() && nombre.charAt(pos2)!='\\')
                        pos2++;
                    platform = nombre.substring(pos+3,pos2);
                    if(pos2>=nombre.length())
                        platform ="iOS";
                }
                while (itr.hasNext())
                {
                    ServiceInfo obj = itr.next();
                    String dire = null;
                    if(obj.getInetAddresses()!=null && obj.getInetAddresses().length>0) {
                        dire = obj.getInetAddresses()[0].getHostAddress();

                    }
                    if(dir.equals(dire)) {
                        encontrado = true;
                        break;
                    }

                }

                if(encontrado == false) {
                    listService.add(event.getInfo());
                    servicios.remove(mediaTransfer.getString(R.string.SEARCHING));
                    servicios.remove(mediaTransfer.getString(R.string.LNOWIFI));
                    Log.i("servicio"," add="+event.getInfo().getQualifiedName());
                    servicios.add(platform);
                    mediaTransfer.tranview.updateLista();
                }


            }

            public void serviceRemoved(ServiceEvent event) {
                Log.i("Service"," removed="+event.getInfo().getQualifiedName());

                Iterator<ServiceInfo> itr = listService.iterator();
                ServiceInfo info = event.getInfo();
                String dire = null;
                if(info.getInetAddresses()!=null && info.getInetAddresses().length>0) {
                    for(int i=0; i < info.getInetAddresses().length;i++)
                    {   Log.i("servicio","DIR:"+info.getInetAddresses()[i].getHostAddress());}
                    dire = info.getInetAddresses()[0].getHostAddress();
                }
                while (itr.hasNext())
                {
                    ServiceInfo obj = itr.next();

                    Log.i("Service","name="+ parsenombre(obj.getQualifiedName())+" busname"+obj.getName());
                    String dir2 = null;
                    if(obj.getInetAddresses()!=null && obj.getInetAddresses().length>0)
                        dir2 = obj.getInetAddresses()[0].getHostAddress();

                    // a removal event carries no address: the peer is then matched by its name
                    if(dire==null ? obj.getQualifiedName().equals(info.getQualifiedName()) : dire.equals(dir2))
                    {
                        listService.remove(obj);

                        servicios.remove(mediaTransfer.getString(R.string.SEARCHING));
                        servicios.remove(mediaTransfer.getString(R.string.LNOWIFI));
                        // The name is parsed from the removal event's TXT text the same way as on
                        // resolve, so it is removed from servicios only when that text yields the
                        // same name.
                        String nombre = event.getInfo().getNiceTextString();
                        String platform ="iOS";
                        int pos = nombre.indexOf("_d=");
                        if(pos>-1) {
                            int pos2 = pos + 3;
                            while (pos2<nombre.length() && nombre.charAt(pos2)!='\\')
                                pos2++;
                            platform = nombre.substring(pos+3,pos2);
                            if(pos2>=nombre.length())
                                platform ="iOS";
                        }
                        servicios.remove(platform);
                        if(servicios.size()==0)
                            servicios.add(mediaTransfer.getString(R.string.SEARCHING));
                        mediaTransfer.tranview.updateLista();
                        break;
                    }

                }


            }

            public void serviceAdded(ServiceEvent event) {
                jmdns.requestServiceInfo(event.getType(), event.getName(), 20);
            }


        };
        jmdns.addServiceListener("_mediashare7._tcp.local.", listener7);
    }

    /**
     * Cuts at the first "._mediashare". Because pos must be above 0, a name starting with that
     * text, or lacking it, comes back unchanged.
     */
    private  String parsenombre(String nom)
    {
        int pos = nom.indexOf("._mediashare");
        if(pos>0)
            return nom.substring(0,pos);
        return nom;
    }
    /**
     * host is a position in listService; a value outside its size throws IndexOutOfBoundsException
     * before any state changes. The flags mark this device as sender, and the progress view is
     * shown last, after the selection is stored.
     */
    void sendfiles(List<String> files, int host, int qualitysend) {
        squality = qualitysend;
        hostsend = this.listService.get(host);
        filessend = files;
        envia = true;
        recibe = false;
        mediaTransfer.muestraProgresoTransfer();

    }

    /**
     * future holds the connection under way (the one iniciaEnvio opened, or the one transferHandler
     * receives on); without it the server channel is disconnected.
     */
    public void stoptransfer() {
        if(future!=null)
            future.getChannel().disconnect();
        else if(serverc!=null)
            serverc.disconnect();

    }

    /**
     * Connects to the peer from sendfiles and lets TransferSendHandler stream filessend over it,
     * using the public progress field. The call blocks for the whole transfer, so it belongs off
     * the UI thread.
     */
    public void iniciaEnvio() {
        if(filessend==null || hostsend==null)
            return;
        String dir = null;
        if(hostsend.getInetAddresses()!=null && hostsend.getInetAddresses().length>0) {
            dir = hostsend.getInetAddresses()[0].getHostAddress();
        }

        Log.i("conecta","Service resolved: " + hostsend.getQualifiedName() + "dir:" + dir + " port:" + hostsend.getPort());

        // A new client bootstrap and thread pool are built for every send.
        ClientBootstrap bootstrap = new ClientBootstrap(
                new OioClientSocketChannelFactory(
                        Executors.newCachedThreadPool()));


        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {

            @Override
            public ChannelPipeline getPipeline() throws Exception {
                return Channels.pipeline(new TransferSendHandler(filessend,mediaTransfer,progress));
            }
        });
        bootstrap.setOption("connectTimeoutMillis", 10000);

        try{
            int port = hostsend.getPort();
            // Only ports 8000 and 32000 are used; any other advertised port becomes 32000. A peer
            // advertising 8000, as iniciaServicios does, is dialled on 8000, while one advertising
            // 5353 is dialled on 32000.
            if(port!=8000 && port!=32000)
                port = 32000;

            // A null dir makes InetSocketAddress throw IllegalArgumentException, which the catch
            // below turns into the same error dialog as a failed connect.
            future = bootstrap.connect(new InetSocketAddress(dir, port));
            // Waits up to the 10 s connect timeout.
            future.awaitUninterruptibly();
            if(!future.isSuccess()) {
                // The dialog and progress close are posted to the main looper because views and
                // dialogs must be touched on the UI thread, while this code runs on the caller's
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progress.cierraProgreso();
                        String msg = String.format(mediaTransfer.getString(R.string.TRANSFERERROR),0);
                        new AlertDialog.Builder(mediaTransfer).setTitle("Error")
                                .setMessage(msg)
                                .setNeutralButton(mediaTransfer.getString(R.string.CLOSE), null).show();
                    }
                });
            }

        } catch (Exception e)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    progress.cierraProgreso();
                    String msg = String.format(mediaTransfer.getString(R.string.TRANSFERERROR),0);
                    new AlertDialog.Builder(mediaTransfer).setTitle("Error")
                            .setMessage(msg)
                            .setNeutralButton(mediaTransfer.getString(R.string.CLOSE), null).show();
                }
            });

            e.printStackTrace();
        }
        // Blocks until the transfer channel closes, either from the handler or from stoptransfer,
        // so iniciaEnvio returns only when the send is over.
        if(future!=null)
            future.getChannel().getCloseFuture().awaitUninterruptibly();
    }
    /**
     * Removes the main-type listener, withdraws this device's advertisement and closes JmDNS.
     * Nulling jmdns makes the next iniciaServicios build a new instance; the listening channel is
     * closed only in this branch.
     */
    public void detieneServicio()
    {
        if(jmdns!=null){
            if(listener!=null){
                jmdns.removeServiceListener(type, listener);
                listener = null;
            }
            jmdns.unregisterAllServices();
            try {
                jmdns.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            jmdns=null;
            if(serverc!=null)
                serverc.close();
        }


        // Resetting iniciado allows a restart. Both lists are emptied with no placeholder, and
        // tranview is refreshed to show that.
        iniciado=false;
        listService.clear();
        servicios.clear();
        mediaTransfer.tranview.updateLista();
    }


}
