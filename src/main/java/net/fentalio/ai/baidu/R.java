package net.fentalio.ai.baidu;

public final class R {
    private R() {
    }
}
