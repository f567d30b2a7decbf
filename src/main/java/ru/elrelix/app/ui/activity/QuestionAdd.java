package ru.elrelix.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.ThemeHelper;

/**
 * The ask-a-question form. Started for result with the title's name and id ("title", "id"), or
 * without extras from the all-questions list. Sending returns the question's own "title", its
 * text as "question" and the title id as "anime" (empty when none); cancelling returns no data.
 */
public class QuestionAdd extends AppCompatActivity {

    private String animeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_question_add);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.ask_question);

        String animeTitle = getIntent().getStringExtra("title");
        animeId = getIntent().getStringExtra("id");
        TextView anime = (TextView) findViewById(R.id.anime);
        if (animeTitle != null)
            anime.setText(animeTitle);
        else
            anime.setVisibility(View.GONE);

        final EditText title = (EditText) findViewById(R.id.title);
        final EditText question = (EditText) findViewById(R.id.question);
        Button send = (Button) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String qTitle = title.getText().toString().trim();
                String qText = question.getText().toString().trim();
                if (qTitle.isEmpty() || qText.isEmpty()) {
                    Toast.makeText(QuestionAdd.this, R.string.error_question_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent data = new Intent();
                data.putExtra("title", qTitle);
                data.putExtra("question", qText);
                data.putExtra("anime", animeId != null ? animeId : "");
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
