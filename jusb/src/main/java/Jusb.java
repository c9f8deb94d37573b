import com.calrotec.atusbhidjni.AtUsbHidJni;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Обмен командами и данными между таблицами USB_COM/USB_DATA и USB HID контроллером
 */
public class Jusb {
    static final int VID=0x4d8, PID=0xde;
    static byte[] bufTX=new byte[100],bufRX=new byte[1100];
	static int[][] com_dat=new int[8][3];
	static int[] oldPos={0,0,0,0,0,0,0,0};
	static int 	Com=9,Size=0,Adr_dev=0,oldAdr_dev=0,Adr_Tab=0,back_com=0,oldAdr_Tab=0,Stat,Pos,Pedal,connected,dev,oldSize=0,oldSens=0,
	sensPause=0,cMove=0,PLC=0,i=0,ping_cnt=0,dev_cnt=0;
	static boolean keyNotPress=true,pressDown=false,on_com=false,stop_move=true,com_change=false,flip=true;	
	static boolean started=false;

    public static void main(String[] args) throws IOException{
	    AtUsbHidJni usbDevice = new AtUsbHidJni();
	    if (usbDevice.loadLibraryUsbHid() == false) {
	        System.exit(0);
	    }
	    final String dbURL = "jdbc:firebirdsql:localhost/3050:c:/CNC Control/WS.GDB";
	    try {
	          Class.forName("org.firebirdsql.jdbc.FBDriver");
	    } catch( Exception e ) {
	        System.exit(0);
	    }
        while(true)
    {
            Connection connection = null;
            Statement stmt = null;
        delay(100);
        try {
            connection = DriverManager.getConnection( dbURL, "SYSDBA", "masterkey" );   //Получение соединения
            delay(100);
            stmt =connection.createStatement();
            dev = usbDevice.findHidDevice(VID, PID);
            connected=dev;
            delay(100);
            ResultSet rdst=stmt.executeQuery("SELECT ADR,COM,DATA FROM USB_COM");
            // USB_COM must hold at most 8 rows, the size of com_dat. This snapshot, taken once,
            // means rows already present at start are sent only after they change.
            for (i = 0; !started && rdst.next(); i++) {
                com_dat[i][0] = rdst.getInt("ADR");             //Сохранение команд в служебный массив
                com_dat[i][1] = rdst.getInt("COM");
                com_dat[i][2] = rdst.getInt("DATA");
            }
            rdst.close();
            started=true;
                while (connected==1) {                              //Пока устройство подключено - работаем в цикле
                    ResultSet rd=stmt.executeQuery("SELECT ADR,COM,DATA FROM USB_COM"); //проверяем, нужно ли выполнить команду
                    for( i=0,on_com=false;rd.next();i++) {
                    // Only a row that differs from its cached copy is sent. The cache is updated
                    // before sending, so the same values are not sent twice, and restored when
                    // both writes fail, so the row is sent again.
                    if((com_dat[i][0] != rd.getInt("ADR"))||(com_dat[i][1] != rd.getInt("COM"))||(com_dat[i][2] != rd.getInt("DATA"))) {
                        int[] cached = com_dat[i].clone();
                        com_dat[i][0] = rd.getInt("ADR");
                        com_dat[i][1] = rd.getInt("COM");
                        com_dat[i][2] = rd.getInt("DATA");
                        on_com = true;
                            // Packet layout: bytes 0..3 hold DATA low byte first, byte 4 holds COM
                            // and byte 5 holds ADR.
                            bufTX[0]=(byte)com_dat[i][2];
                            bufTX[1]=(byte)(com_dat[i][2]>>8);
                            bufTX[2]=(byte)(com_dat[i][2]>>16);
                            bufTX[3]=(byte)(com_dat[i][2]>>24);
                            bufTX[4]=(byte)com_dat[i][1];
                            bufTX[5]=(byte)com_dat[i][0];
                            if(usbDevice.writeData(bufTX)==false){
                            delay(10);
                            // After a second failed write, connected=0 ends the work loop after this
                            // pass, and the device is then searched for again.
                            if(usbDevice.writeData(bufTX)==false){connected=0;com_dat[i]=cached;continue;}
                        }
                        // One command per pass. Other changed rows stay uncached and are caught on
                        // later passes.
                        break;                                      //после удачной записи за проход отправляется одна команда
                    }
                    }
                    rd.close();
                        if ((on_com==false)) {
                            // A ping is COM 0 to addresses 0, 1, 2 in turn. Byte 0 is a wrapping
                            // counter, and bytes 1..3 keep the last command's values.
                            bufTX[4]=0;
                            bufTX[5]=(byte)dev_cnt;
                            dev_cnt++;if(dev_cnt>2)dev_cnt=0;
                            bufTX[0]=(byte)ping_cnt;
                            ping_cnt++;
                            if (usbDevice.writeData(bufTX)==false){
                                delay(10);
                                if (usbDevice.writeData(bufTX)==false)connected=0;
                            }
                        }
                        delay(40);
                        bufRX = usbDevice.readData();                   //читаем данные если пришли
                        // A reply needs more than 5 bytes: byte 4 is the address and byte 5 is the
                        // command, with 0 meaning ping.
                        if (bufRX.length>5) {                            //если данные пришли
                            Adr_Tab = bufRX[4];                         //определяем адрес блока в поле ответа
                            back_com = bufRX[5];
                            if (back_com==0){                           //если это ping, то читаем позицию и пишем в поле PING
                                // Rebuilds a 24-bit unsigned value from reply bytes 0..2, low byte
                                // first. For example, bytes 0x10, 0xFF, 0x00 give 16 + 255*256 =
                                // 65296.
                                if(bufRX[0]>=0)Pos = bufRX[0]; else Pos = 256 + bufRX[0];
                                if (bufRX[1] >=0) Pos=Pos+bufRX[1]*256; else Pos = Pos+256*(256+bufRX[1]);
                                if (bufRX[2] >=0) Pos=Pos+bufRX[2]*65536; else Pos = Pos+65536*(256 + bufRX[2]);
                                // The address is a signed byte, so it is range-checked before
                                // indexing oldPos. PING is written only when the position changes.
                                if (Adr_Tab>=0 && Adr_Tab<oldPos.length && Pos!=oldPos[Adr_Tab]) {
                                    oldPos[Adr_Tab] = Pos;
                                    if ((Adr_Tab&0x7f)<8) {               //если адрес < 8
                                        stmt.executeUpdate("UPDATE USB_DATA SET PING=" + Pos + " WHERE ADR=" + Adr_Tab);
                                    }
                            }
                            }
                            
    						if (back_com!=0){								//если назад пришел не пинг
                               if ((Adr_Tab&0x7f)<8) {                      //только адреса < 8
                                   if(bufRX[0]>=0)Pos = bufRX[0]; else Pos = 256 + bufRX[0];
                                   if (bufRX[1] >=0) Pos=Pos+bufRX[1]*256; else Pos = Pos+256*(256+bufRX[1]);
                                   if (bufRX[2] >=0) Pos=Pos+bufRX[2]*65536; else Pos = Pos+65536*(256 + bufRX[2]);
                                   stmt.executeUpdate("UPDATE USB_DATA SET BACK="+Pos+" WHERE ADR="+(Adr_Tab));
                                   stmt.executeUpdate("UPDATE USB_DATA SET COM="+back_com+" WHERE ADR="+(Adr_Tab));
                               }
        				}
                    }
	            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            // Closing and resetting dev makes the next iteration search for the device and
            // reconnect to the database.
            if (dev == 1) {
                usbDevice.closeDevice();
                connected = 0; dev = 0;
            }
            try {
                if (stmt != null) stmt.close();
                if (connection != null) connection.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }
	}
	static void delay(int delay){
		    try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
	}
    /**
     * Sets Pedal bits on rising edges of 0x1 and 0x2. Bit 0x8 is set when 0x10 falls while 0x4 is
     * held, then 0x4 when 0x4 is released. Any event sets sensPause to 3.
     */
    static void ch_sens(int dts){
    	Pedal=0;
    	if (dts!=oldSens){
    		if (((dts&0x1)!=0)&&((oldSens&0x1)==0)) Pedal|=0x1;
    		if (((dts&0x2)!=0)&&((oldSens&0x2)==0)) Pedal|=0x2;
    		if (((dts&0x10)==0)&&((oldSens&0x10)!=0)&&((dts&0x4)!=0)) {Pedal|=0x8;pressDown=true;}
    		if (((dts&0x4)==0)&&((oldSens&0x4)!=0)&&(pressDown)) {Pedal|=0x4;pressDown=false;}
    	}
    	if (Pedal!=0) sensPause=3;
    	oldSens=dts;
    }
}
