parcelable android.os.Bundle;
parcelable android.content.Intent;
parcelable android.graphics.Bitmap;
interface com.baidu.music.common.plugin.PluginCallback;
