/*
 * Worker loop for BaseThread: while running, sleep intervalMs, call onRun, and post mRunnable to
 * the main thread on true. Any exception, including an interrupted sleep, is printed and the loop
 * goes on.
 */
package pos.com.base;

class PollRunnable implements Runnable{
    final BaseThread owner;

    PollRunnable(BaseThread theOwner){
        owner = theOwner;
    }

    @Override
    public void run() {
        while (owner.running) {
            try {
                Thread.sleep(owner.intervalMs);
                if(owner.onRun()){
                    owner.handler.post(owner.mRunnable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
