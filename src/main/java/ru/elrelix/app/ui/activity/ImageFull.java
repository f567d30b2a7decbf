/*
 * Displays one image full screen from the "url" extra, loaded by Picasso with a placeholder shown
 * while loading and on error. A long press opens a one-entry dialog. Choosing that entry hands the
 * same URL to the system DownloadManager, which saves it into the public Downloads folder under a
 * name fixed when the activity was created.
 */
package ru.elrelix.app.ui.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.Helper;

public class ImageFull extends AppCompatActivity {

    private String url;
    private String imageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_full);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            url = extras.getString("url");
        }

        // Built once per activity, so saving twice from one screen reuses the same name: "ad_"
        // followed by Helper.getUnixTime() and ".jpg".
        imageName = "ad" + "_" + Helper.getUnixTime() + ".jpg";

        ImageView image = (ImageView) findViewById(R.id.imageView);

        Picasso.with(this).load(url)
                .error(R.drawable.placeholder)
                .placeholder(R.drawable.placeholder)
                .into(image);

        image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ImageFull.this);
                String[] mActionName = {"Сохранить"};

                builder.setItems(mActionName, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Index 0 is the only entry in mActionName.
                        switch (item) {
                            case 0:
                                try {
                                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, imageName);
                                    // The notification stays visible after completion, and the
                                    // media scanner may index the saved file.
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    request.allowScanningByMediaScanner();
                                    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                    manager.enqueue(request);
                                    // This toast appears as soon as the request is queued, before
                                    // the download has finished.
                                    Toast.makeText(ImageFull.this, "Сохранено", Toast.LENGTH_LONG).show();
                                } catch (SecurityException ignored) {
                                    // A SecurityException from building or queuing the request,
                                    // such as when storage permission is missing, shows a
                                    // permission message instead.
                                    Toast.makeText(ImageFull.this, "Необходимы разрешения на загрузку файлов.", Toast.LENGTH_LONG).show();
                                }
                                break;
                        }
                    }
                });

                builder.setCancelable(true);
                builder.create();
                builder.show();

                // Returning false reports the long click as not consumed.
                return false;
            }
        });
    }
}
