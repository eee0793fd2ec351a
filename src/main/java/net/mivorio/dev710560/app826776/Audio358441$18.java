package net.mivorio.dev710560.app826776;

final class Audio358441$18 implements Runnable {
    final /* synthetic */ Audio358441 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio358441$18(Audio358441 this$0, AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio358441.clearInfoState(this.this$0);
        Audio358441.prepareDialog(this.this$0);
        this.this$0.trackPath = this.val$a.path;
        this.this$0.titleText = "";
        this.this$0.albumText = "";
        this.this$0.artistText = "";
        this.this$0.extraText = "";
        this.this$0.trackUrl = this.val$a.url;
        Audio358441.resetFields(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
