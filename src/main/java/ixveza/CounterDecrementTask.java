/*
 * Lowers the shared static PluginMain counter by one each run.
 */
package ixveza;

class CounterDecrementTask implements Runnable {
    @Override
    public void run() {
        PluginMain.counter--;
    }
}
