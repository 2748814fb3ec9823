package com.garnerex.estudio;

final class Audioplayer_1597132904_fb7c8625b7_EmptyTrackInfoRunnable implements Runnable {
     Audioplayer_1597132904_fb7c8625b7_EmptyTrackInfoRunnable(Audioplayer_1597132904_fb7c8625b7 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
    	activity.removeDialog(3);

    	Audioplayer_1597132904_fb7c8625b7.access$5300(activity);

    	Audioplayer_1597132904_fb7c8625b7.access$5500(activity);

    	activity.infoTitle = item.title;
    	activity.infoArtist = "";
    	activity.infoAlbum = "";
    	activity.infoGenre = "";
    	activity.infoComment = "";
    	activity.infoDescription = item.description;

    	Audioplayer_1597132904_fb7c8625b7.access$5100(activity);

    	activity.showTrackInfo = true;

        activity.showDialog(2);
    }


	private final AudioItem item;
	private final Audioplayer_1597132904_fb7c8625b7 activity;
}
