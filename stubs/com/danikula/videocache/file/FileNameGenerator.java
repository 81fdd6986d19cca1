// Stand-in for danikula videocache's file.FileNameGenerator (no registry serves videocache): names the cache file of a URL.
package com.danikula.videocache.file;

public interface FileNameGenerator {

    String generate(String url);
}
