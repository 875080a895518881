package com.example.zhou.iwrite;

/**
 * Downloads the file at extra LINK (an app package) into the app's files folder; see
 * DnLoadImgService, whose defaults it uses.
 */
public class DnLoadApkService extends DnLoadImgService {
}
