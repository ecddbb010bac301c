import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the menu background, the message banner and the heads-up display
// (energy meter, counters, clock, best times and alerts).
public class GameMenuCanvas extends GameCanvas{
    
    private void placeSideSprites(){
        int centerX=width<<7;
        // spawn debris on both sides of the screen centre
        emitParticles(centerX-12800, 16640, -offsetFor(3000), 2000,true,false);
        emitParticles(centerX+12800, 16640, offsetFor(3000), 2000,true,false);
        stepParticlesWithGravity();
    }
    
    
    private SoundEffect fontLarge,changeSfx;
    
    private byte lineHeight;
    
    private int bottomBarHeight;
    private Image frameImage,flagImage;
    private Image meterFront, meterBack,digitSheet,bannerImage,iconImage;
    private int[] gaugeMaxValues;
    private int[] gaugeMeters;
    private int mode2; // 0: no side counters; 3: score instead of the clock
    private int messageId,messageTimer;
    private int alertTimer;

    private int digitHeight,bannerHeight;
    
    private void drawBackground(Graphics graphics,int id){
        graphics.setClip(0, 0, width, height);
        if (backImage!=null){
            graphics.drawImage(backImage,(width-backImage.getWidth())>>1, 0,Graphics.TOP|Graphics.LEFT);
        } else {
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, width, height);
            
            graphics.setColor(lineColor);
            graphics.fillRect(0, 1, width, 1);
            graphics.fillRect(0, 3, width, 11);
            graphics.fillRect(0, 15, width, 1);
        }

        
        if (frameImage!=null){
            int o=0;
            
            int y=height-frameImage.getHeight()-3,w=frameImage.getWidth()+3;
            
            // scroll the frame strip with the counter
            o=-(counterStep%w);
            
            for(int x=o;x<width;x+=w){
                graphics.drawImage(frameImage,x,y,Graphics.TOP|Graphics.LEFT);
            }
        }
        
        paintParticles(graphics);
        
        if (flagImage!=null)
            graphics.drawImage(flagImage,0,height-bottomBarHeight-flagImage.getHeight(),Graphics.TOP|Graphics.LEFT);
        
        // title text slides in from the right during the first 16 steps
        if (counterStep<16){
            int y=14;
            String t=textFor(id);
            drawText(graphics,t,(16-counterStep)*width>>4,y 
                    ,0,0,1,width-measureText(t,0,true)
            );
        } else {
            int y=14;
            
            String t=textFor(id);
            drawText(graphics,t,0,y,0,0,1
                    ,width-measureText(t,0,true)
            );
        }
        graphics.setClip(0, 0, width, height);
    }
    private void drawHud(Graphics graphics){
        
        // message row
        if (messageId!=-1){
            messageTimer++;
            
            
            if ((messageTimer&7)<4){
                if (messageTimer<24){
                    int y=((height-lineHeight-3)-0)>>2;
                
                    if (meterBack!=null && y<=meterBack.getHeight()){
                        y=meterBack.getHeight()+1;
                    }
                    
                    String s=textFor(messageId);
                    int x=1,w=measureText(s,x,true);
                    if (w>width-6){
                        x=1;
                        w=measureText(s,x,false);
                    }
                

                    drawText(graphics, s,(width-w)>>1,y,x,0,0,0);

                } else {
                    messageTimer=0;
                    messageId=-1;
                }
            } 
        }
        
        
        // energy meter at the top right
        if (meterBack!=null && meterFront!=null){
            int globalY=0;
            int mx=energy[seekingIndex]*meterBack.getWidth()/gaugeMaxValues[seekingIndex];
            graphics.setClip(width-mx, globalY, mx, height);
            graphics.drawImage(meterBack,width-meterBack.getWidth(),globalY, Graphics.TOP|Graphics.LEFT);
            
            graphics.setClip(0, globalY, width, height);
            graphics.drawImage(meterFront,width-meterFront.getWidth(),globalY, Graphics.TOP|Graphics.LEFT);
        }
        
        
        // three-digit readout of the energy value
        int digitCubeLength=50+(barWidthB>>1);
        int gaugeCurrentMagnitude=energy[seekingIndex]*digitCubeLength/1792;
        
        int rightsideDigits = width-68-18;
        int digitY=5;
        
        graphics.setClip(rightsideDigits,digitY,digitSheet.getWidth()*3,digitHeight);
        graphics.drawImage(digitSheet,rightsideDigits,digitY-(gaugeCurrentMagnitude/100%10)*digitHeight, Graphics.TOP|Graphics.LEFT);
        rightsideDigits+=digitSheet.getWidth();
        graphics.drawImage(digitSheet,rightsideDigits,digitY-(gaugeCurrentMagnitude/10%10)*digitHeight, Graphics.TOP|Graphics.LEFT);
        rightsideDigits+=digitSheet.getWidth();
        graphics.drawImage(digitSheet,rightsideDigits,digitY-(gaugeCurrentMagnitude%10)*digitHeight, Graphics.TOP|Graphics.LEFT);
        
        int iconHalf = 0;
        if (iconImage!=null){
            iconHalf = iconImage.getHeight()>>1;
        }
        
        // left counter at the bottom
        if (mode2!=0){
            int x=4,y=(height-bannerHeight-4);
            
            graphics.setClip(0,y-iconHalf+2,width,iconHalf);
            if (iconImage!=null) graphics.drawImage(iconImage,(x),y-iconHalf+2, Graphics.TOP|Graphics.LEFT);
        
            
            
            graphics.setClip(x,y,bannerImage.getWidth(),bannerHeight);
            graphics.drawImage(bannerImage,x,y-leftOffset*bannerHeight, Graphics.TOP|Graphics.LEFT);
            x+=bannerImage.getWidth();
            
            y=y+(bannerHeight-digitHeight);
            graphics.setClip(x,y,digitSheet.getWidth(),digitHeight);
            graphics.drawImage(digitSheet,x,y-(11)*digitHeight, Graphics.TOP|Graphics.LEFT);
            x+=digitSheet.getWidth();
            
            graphics.setClip(x,y,digitSheet.getWidth(),digitHeight);
            graphics.drawImage(digitSheet,x,y-(carCount)*digitHeight, Graphics.TOP|Graphics.LEFT);
        }
        
        // right counter at the bottom
        if (mode2!=0){
            int x=width-4-(bannerImage.getWidth())-digitSheet.getWidth()*2,y=(height-bannerHeight-4);
            
            graphics.setClip(0,y-iconHalf+2,width,iconHalf);
            if (iconImage!=null) graphics.drawImage(iconImage,width-2-iconImage.getWidth(),y-iconHalf*2+2, Graphics.TOP|Graphics.LEFT);
            
            
            graphics.setClip(x,y,bannerImage.getWidth(),bannerHeight);
            graphics.drawImage(bannerImage,x,y-gaugeMeters[seekingIndex]*bannerHeight, Graphics.TOP|Graphics.LEFT);
            
            x+=bannerImage.getWidth();
            y=y+(bannerHeight-digitHeight);
            
            graphics.setClip(x,y,digitSheet.getWidth(),digitHeight);
            graphics.drawImage(digitSheet,x,y-(11)*digitHeight, Graphics.TOP|Graphics.LEFT);
            x+=digitSheet.getWidth();
            
            graphics.setClip(x,y,digitSheet.getWidth(),digitHeight);
            graphics.drawImage(digitSheet,x,y-(coinCount)*digitHeight, Graphics.TOP|Graphics.LEFT);
        }
        
        // score or clock at the top left
        int x=2,y=5; // left & top
        
        if (mode2==3){
            
            String t=Integer.toString(score);
            
            int digitwidth=digitSheet.getWidth();
            
            graphics.setClip(x,y,t.length()*digitwidth,digitHeight);
            for(int i=0;i<t.length();i++){                        
                int j=t.charAt(i)-'0';
                graphics.drawImage(digitSheet,x,y-(j)*digitHeight, Graphics.TOP|Graphics.LEFT);
                x+=digitwidth;
            }

        } else {
            boolean drawClock=true;

            if (flashTimer>0){
                if (((flashTimer)&7)<4){
                    drawText(graphics, textFor(106)
                            ,x,y+lineHeight+4,0,16,0,0);
                } else drawClock=false;
            }
        
        
            if (drawClock==true){

            int x3;

            int x2=x;

            // best time is shown while the flash timer runs
            int h=clockHours;
            if (flashTimer>0) h=bestHours;
            x3=h%10;x=(h-x3)/10;graphics.setClip(x2,y,digitSheet.getWidth()*8,digitHeight);
            graphics.drawImage(digitSheet,x2,y-(x)*digitHeight, Graphics.TOP|Graphics.LEFT);
            x2+=digitSheet.getWidth();
            graphics.drawImage(digitSheet,x2,y-(x3)*digitHeight, Graphics.TOP|Graphics.LEFT);
            x2+=digitSheet.getWidth();

            graphics.drawImage(digitSheet,x2,y-(10)*digitHeight, Graphics.TOP|Graphics.LEFT);
            x2+=4;

            int m=clockMinutes;
            if (flashTimer>0) m=bestMinutes;

            x3=m%10;x=(m-x3)/10;

            graphics.drawImage(digitSheet,x2,y-(x)*digitHeight, Graphics.TOP|Graphics.LEFT);
            x2+=digitSheet.getWidth();
            graphics.drawImage(digitSheet,x2,y-(x3)*digitHeight, Graphics.TOP|Graphics.LEFT);
            x2+=digitSheet.getWidth();

            graphics.drawImage(digitSheet,x2,y-(10)*digitHeight, Graphics.TOP|Graphics.LEFT);
            x2+=4;

            int s=clockTicks;
            if (flashTimer>0) s=bestSeconds;
            x3=s*5%10;x=(s*5-x3)/10;

            graphics.drawImage(digitSheet,x2,y-(x)*digitHeight, Graphics.TOP|Graphics.LEFT);
            x2+=digitSheet.getWidth();
            graphics.drawImage(digitSheet,x2,y-(x3)*digitHeight, Graphics.TOP|Graphics.LEFT);
            }
        
        
            if (alertTimer>0 && blinkSuppressed==false){
                if ((alertTimer&7)<4){ // blink
                    int alertY=(height>>1)+(height/6);
                    int alertX=(width-80)>>1;
                    
                    int bonusTool;
                    
                    String t=null;
                    
                    if (alertIsWarning){
                        bonusTool=12;
                        t=textFor(43);
                    } else {
                        bonusTool=13;
                        t=textFor(45);
                    }
                    
                    drawText(graphics,t,(width-measureText(t,0,false))>>1,alertY-lineHeight-2,0,16,0,0);
                    
                    int h=alertDigit1;

                    int x2=alertX;

                    graphics.setClip(x2,alertY,digitSheet.getWidth()*8,digitHeight);
                    graphics.drawImage(digitSheet,x2,alertY-(bonusTool)*digitHeight, Graphics.TOP|Graphics.LEFT);
                    x2+=digitSheet.getWidth();
                    graphics.drawImage(digitSheet,x2,alertY-(h)*digitHeight, Graphics.TOP|Graphics.LEFT);
                    x2+=digitSheet.getWidth();

                    graphics.drawImage(digitSheet,x2,alertY-(10)*digitHeight, Graphics.TOP|Graphics.LEFT);
                    x2+=4;
                    h=alertDigit2;

                    int x3=h%10;

                    int x4=(h-x3)/10;

                    graphics.drawImage(digitSheet,x2,alertY-(x4)*digitHeight, Graphics.TOP|Graphics.LEFT);
                    x2+=digitSheet.getWidth();
                    graphics.drawImage(digitSheet,x2,alertY-(x3)*digitHeight, Graphics.TOP|Graphics.LEFT);
                    x2+=digitSheet.getWidth();

                    graphics.drawImage(digitSheet,x2,alertY-(10)*digitHeight, Graphics.TOP|Graphics.LEFT);
                    x2+=4;
                    h=alertDigit3;

                    x3=h*5%10;
                    
                    x4=(h*5-x3)/10;

                    graphics.drawImage(digitSheet,x2,alertY-(x4)*digitHeight, Graphics.TOP|Graphics.LEFT);
                    x2+=digitSheet.getWidth();
                    graphics.drawImage(digitSheet,x2,alertY-(x3)*digitHeight, Graphics.TOP|Graphics.LEFT);
                }
            }
        }
    }

    private int bgColor;
    private int lineColor;
    public int score;



    private Image backImage;
    
    
    private int counterStep;
    
    private int carCount,coinCount;

    private int seekingIndex;
    
    private int leftOffset;
    
    private int[] energy;
        
    private int barWidthB;
    
    
    private int[] cellStarts,cellEnds;
    
    private int bestHours,bestMinutes,bestSeconds;

    private int flashTimer;

    private boolean blinkSuppressed;
    
    private int clockHours,clockMinutes,clockTicks;

    private boolean alertIsWarning;

    private int alertDigit1;
    private int alertDigit2;
    private int alertDigit3;
    
}
