// Stand-in for me.bestapp.opt.api.a_2 (ad SDK, name kept as called): listener of the exit ad that d_2
// shows. a() the ad is shown, b() the ad is closed, c() no ad could be shown.
package me.bestapp.opt.api;

public class a_2 {

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }
}
