package prirelor.gmmp.remote;

import prirelor.gmmp.core.MusicService;

/**
 * The service's remote-control object, which its clients reach through getMediaRouter. It is
 * released with the service.
 */
public class RemoteControl
{
    private MusicService service;

    public RemoteControl(MusicService service) {
        this.service = service;
    }

    public void release() {
        service = null;
    }
}
