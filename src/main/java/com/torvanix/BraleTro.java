/*
 * Singleton front end to the native library. Construction starts a dedicated thread that prepares
 * a looper, initializes native code and only then creates _braleTroHandler. Almost every native
 * call is posted to that handler, so native work runs on that one thread, with a self-reposting
 * runnable calling RunTick(1000) between queued calls. Events return through two wrapper objects
 * built on the constructing thread, which relay them to that thread's looper. Most methods use
 * _braleTroHandler at once and need the thread to be ready; only loginByToken waits for it.
 */
package com.torvanix;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BraleTro implements IBraleTro, Runnable {
    public static String TAG = "_LogUtil_BraleTro";

    static BraleTro g_inst = null;

    public static BraleTro inst() {
        if (null == g_inst) {
            g_inst = new BraleTro();
        }
        return g_inst;
    }

    protected String _gateway_ip;
    protected int _gateway_port;

    protected TorvaNixEventWrap _room_event;
    protected BraleTroEventWrap _flybrid_event;

    protected String _roomId;
    protected String _room_ip;
    protected int _room_port;

    /**
     * Starts the network thread. _braleTroHandler stays null until that thread has run.
     */
    public BraleTro() {
        init();
    }

    @Override
    public void setEvent(IBraleTroEvent event) {
        _flybrid_event.setEvent(event);
        BraleTroWrap.SetEvent(_flybrid_event);
    }

    @Override
    public void setAddr(String ip, int port) {

        // The first address goes to native code at once on the caller's thread, possibly before
        // the network thread is ready; later changes go through the handler.
        if (_gateway_ip == null) {
            _gateway_ip = ip;
            _gateway_port = port;
            Log.d(TAG, "setAddr," + _gateway_ip + ':' + _gateway_port);
            BraleTroWrap.SetAddr(_gateway_ip, _gateway_port);
        } else if (_gateway_ip.compareToIgnoreCase(ip) != 0 || _gateway_port != port) {
            _gateway_ip = ip;
            _gateway_port = port;
            Log.d(TAG, "setAddr," + _gateway_ip + ':' + _gateway_port);
            _braleTroHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads the fields when it runs, so a newer address set before then is what
                    // gets sent.
                    BraleTroWrap.SetAddr(_gateway_ip, _gateway_port);
                }
            });
        }
    }

    @Override
    public void loginByToken(String token) {
        final String t = token;
        // must wait init inner network block logice env param has been init
        while (_braleTroHandler == null) {
            try {
                Log.w(TAG, "wait for init end..");
                Thread.sleep(10);//wait for end
            } catch (Exception e) {

            }
        }
        _braleTroHandler.post(new Runnable() {
            @Override
            public void run() {
                BraleTroWrap.LoginByToken(t);
            }
        });
    }

    /**
     * The event is cleared before posting, so callbacks during leave are dropped. _braleTroHandler
     * must already exist.
     */
    @Override
    public void leave() {
        Log.d(TAG, "leave");
        _flybrid_event.setEvent(null);//we do not want some msg return when leave.
        _braleTroHandler.post(new Runnable() {
            @Override
            public void run() {
                BraleTroWrap.Leave();
            }
        });
    }

    @Override
    public int sendFlockMessage(int type, String msg) {

        final int type_ = type;
        final String msg_ = msg;
        _braleTroHandler.post(new Runnable() {
            @Override
            public void run() {
                BraleTroWrap.SendFlockMessage(type_, msg_);
            }
        });
        // Always returns 0; the native return value is not read.
        return 0;
    }

    @Override
    public int leaveFlock() {
        _room_event.setEvent(null);//we do not want some msg return when leaveFlock.
        _braleTroHandler.post(new Runnable() {
            @Override
            public void run() {
                BraleTroWrap.LeaveFlock();
            }
        });
        return 0;
    }

    @Override
    public void joinFlock(final boolean isPublic, String roomId, String ip, int port, ITorvaNixEvent event) {
        // Kept in fields, so the posted call sends whatever room values are current when it runs.
        _roomId = roomId;
        _room_ip = ip;
        _room_port = port;
        _room_event.setEvent(event);

        _braleTroHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isPublic) {
                    Log.d(TAG, "joinFlock,isPublic");
                   BraleTroWrap.JoinFlock(_roomId, -1, _room_ip, _room_port, _room_event);
                } else {
                    Log.d(TAG, "joinFlock,is not Public");
                    BraleTroWrap.JoinFlock(_roomId, 0, _room_ip, _room_port, _room_event);
                }
            }
        });
    }

    protected Handler _braleTroHandler;


    @Override
    public void jniCrashTest() {
        _braleTroHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "jniCrashTest go~");
                BraleTroWrap.CrashTest();
            }
        });
    }

    /**
     * Each run ticks once and posts itself to the back of the queue, so calls posted in the
     * meantime run between ticks.
     */
    protected Runnable _networkRunable = new Runnable() {
        @Override
        public void run() {
            // Goes through inst(), so ticks drive the shared instance.
            BraleTro.inst().runTick(1000);
            if (_braleTroHandler != null) {
                _braleTroHandler.post(_networkRunable);
            }
        }
    };

    protected void runTick(int tick) {
        BraleTroWrap.RunTick(tick);
    }


    public void init() {
        // Built on the constructing thread, so their Handlers bind to that thread's looper, which
        // must exist.
        _room_event = new TorvaNixEventWrap();
        _flybrid_event = new BraleTroEventWrap();
        new Thread(this).start();
    }

    protected void uninit() {

    }

    @Override
    public void run() {
        // Must come before the Handler below, which binds to this thread's looper.
        Looper.prepare();//this thread has a looper
        Looper looper = Looper.myLooper();
        // Native init runs before the handler is published, so a loginByToken that sees the
        // handler also sees init finished.
        BraleTroWrap.Init();
        _braleTroHandler = new Handler(looper);
        _braleTroHandler.post(_networkRunable);//network poll tick routine
        // Blocks for the thread's lifetime, running posted calls and ticks.
        Looper.loop();// begin an event loop.

    }
}
