/*
 * A MIDlet that owns one GameCanvas and passes lifecycle calls to it. The first startApp starts
 * the game, and later calls resume it. Any Error or Exception thrown while starting or resuming is
 * printed, and the MIDlet then destroys itself.
 */
package com.ixtatec.fastfurious53d;

import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class FastFurious53D extends MIDlet {

    //주요 클래스
    private GameCanvas game;

    //데이터 변수들
    private boolean started = false;

    public FastFurious53D(){
        game = new GameCanvas( this );
        started = false;
    }

    protected void pauseApp(){
        game.hideNotify();
    }

    protected void destroyApp( boolean unconditional ){
        game.releaseAllResources();
    }

    protected void startApp(){
        try{
            // The platform calls startApp again after every pause, so this flag keeps start() to
            // the first call only.
            if(!started){
                started = true;
                game.start();
            }else{
                game.showNotify();
            }
        }catch( Error e ){
            System.out.println( e );
            notifyDestroyed();
        }catch( Exception e ){
            System.out.println(e);
            notifyDestroyed();
        }
    }
}
