package unnamed;

public final class IndexedPostTask implements Runnable {

    public final Object target;
    public final int index;
    public final Object arg;

    public IndexedPostTask(Object target, int index, Object arg) {
        this.target = target;
        this.index = index;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (index) {
            case 9:
                // The player's stop-and-save task, the one Bridge posts for "stop" and "quit".
                new TaskRunnable(target, 9, arg).run();
                break;
        }
    }
}
