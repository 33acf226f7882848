/*
 * Calls its owner's onHandle; BaseThread posts it to the main-thread handler.
 */
package pos.com.base;

class HandleRunnable implements Runnable{
    final BaseThread owner;

    HandleRunnable(BaseThread theOwner){
        owner = theOwner;
    }

    @Override
    public void run() {
        owner.onHandle();
    }
}
