/*
 * Fetches the signed-in user's documents from the server with a Volley POST, parses the JSON array
 * with Gson into the documents field, and shows one row per document through the inner adapter.
 * rowsCount is the adapter's count and is set only after parsing, so the list stays empty until
 * the response arrives. Each row formats its dates and status through the private helpers and
 * opens the file path in a viewer. For documents whose status is below 30, a confirmation dialog
 * leads to a second POST that asks the server to resend the signing link.
 */
package com.example.securonapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.securonapp.classes.PodpislonDocument;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.helpers.LoadingSpinner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class PodpislonDocuments extends AppCompatActivity {

    LoadingSpinner spinner;

    View backButton;

    /**
     * Null until the first successful response; the adapter reads it only at positions below
     * rowsCount.
     */
    PodpislonDocument[] documents;

    ListView documentsList;
    DocumentsAdapter adapter;

    /**
     * Count reported by the adapter; it stays 0 until a response is parsed, so getView is not
     * called while documents is still null.
     */
    public int rowsCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podpislon_documents);
        getSupportActionBar().hide();

        backButton = findViewById(R.id.podpislon_documents_back_button);
        // Delegates to the superclass back handling, so the on-screen button behaves like the
        // system back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PodpislonDocuments.super.onBackPressed();
            }
        });

        spinner = new LoadingSpinner(this);

        adapter = new DocumentsAdapter(this);
        documentsList = findViewById(R.id.podpislon_documents_list_view);
        documentsList.setAdapter(adapter);

        // The fetch starts from onCreate, so a new request is made each time the activity is
        // created, including when it is recreated.
        getDocuments();
    }

    /**
     * Maps a status code to a themed color through an attribute lookup; only 30, 40 and 41 get
     * their own colors, and every other code uses the normal text color. Example: 41 gives the
     * dark red color, while statusCodeToString has no case for 41 and gives it its default label.
     */
    private int statusCodeToColor(int statusCode) {
        switch (statusCode) {
            case 30: // Signed
                return Globals.attrToColorId(this, R.attr.darkGreenColor);
            case 40: // Not signed
                return Globals.attrToColorId(this, R.attr.grayHintColor);
            case 41:
                return Globals.attrToColorId(this, R.attr.darkRedColor);
            default:
                return Globals.attrToColorId(this, R.attr.textColor);
        }
    }

    /**
     * Returns the label for each listed status; any other code, including 41, falls through to the
     * default label.
     */
    private String statusCodeToString(int statusCode) {
        switch (statusCode) {
            case 10:
                return "Создан";
            case 15:
                return "Отправлен";
            case 20:
                return "Просмотрен";
            case 30:
                return "Подписан";
            case 40:
                return "Не подписан";
            default:
                return "Ошибка";
        }
    }

    /**
     * Reformats a second-precision ISO local timestamp into day.month.two-digit-year
     * hours:minutes; both a null input and text the ISO pattern cannot parse, such as an empty
     * string, produce a dash.
     */
    private String isoDateToRus(String date) {
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat rusFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
        if (date == null) return "—"; // no date, as for a document not signed yet
        try {
            // DateFormat.parse reads from the start of the string and does not require all of it
            // to match, so trailing text after the seconds field, such as fractional seconds, is
            // ignored.
            return rusFormat.format(isoFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return "—";
        }
    }

    /**
     * The resend link is offered only for codes below 30, which covers 10, 15 and 20; codes of 30
     * and above hide it.
     */
    private boolean statusCodeToShowLinkButton(int statusCode) {
        return statusCode < 30;
    }

    /**
     * Volley delivers both callbacks on the main thread, so the fields and the adapter are updated
     * on the UI thread.
     */
    private void getDocuments() {
        RequestQueue queue = Volley.newRequestQueue(PodpislonDocuments.this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "GetPodpislonDocuments", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new GsonBuilder().create();
                // The response has to be a JSON array of objects whose keys match the field names
                // of the document class, because Gson maps fields by name.
                documents = gson.fromJson(response, PodpislonDocument[].class);
                // The count is set after the array is assigned, so the adapter's count and its
                // data agree when notifyDataSetChanged triggers a redraw.
                rowsCount = documents.length;
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a toast is shown; documents and rowsCount keep their earlier values, so
                // after a failed first load the list stays empty.
                Toast.makeText(PodpislonDocuments.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                // Volley sends the map from getParams as form-encoded body parameters of the POST.
                params.put("userName", Globals.signInInfo.UserName);

                return params;
            }
        };

        queue.add(stringRequest);
    }

    /**
     * The adapter reads the activity's documents and rowsCount directly instead of keeping its own
     * copy, so the activity has to update both before notifying it.
     */
    private class DocumentsAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;

        DocumentsAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        //определяет количество элементов
        @Override
        public int getCount() {
            return rowsCount;
        }

        //определяет сам объект
        @Override
        public Object getItem(int position) {
            return position;
        }

        //определяет id объекта
        @Override
        public long getItemId(int position) {
            return position;
        }

        //выводит сам View
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when the list offers one; every text, color, button state and
            // listener below is reassigned on each call, so a reused row keeps nothing from its
            // previous document.
            final View view = convertView == null
                    ? mLayoutInflater.inflate(R.layout.podpislon_document_row, null)
                    : convertView;

            TextView dpDocumentAccount = view.findViewById(R.id.dp_document_account);
            TextView dpDocumentCreatedDate = view.findViewById(R.id.dp_document_created_date);
            TextView dpDocumentPhone = view.findViewById(R.id.dp_document_phone);
            TextView dpDocumentStatus = view.findViewById(R.id.dp_document_status);
            TextView dpDocumentSigner = view.findViewById(R.id.dp_document_signer);
            TextView dpDocumentSignedDate = view.findViewById(R.id.dp_document_signed_date);
            TextView pdDocumentName = view.findViewById(R.id.pd_document_name);

            Button showDocument = view.findViewById(R.id.dp_show_document_button);

            Button getSignLink = view.findViewById(R.id.dp_get_sign_link);

            // The displayed name is the part of PathToFile after its last slash; when there is no
            // slash, lastIndexOf gives -1 and the whole path is shown.
            final PodpislonDocument document = documents[position];

            // Set values
            pdDocumentName.setText(document.PathToFile.substring(document.PathToFile.lastIndexOf('/') + 1));
            dpDocumentAccount.setText(document.Account);
            dpDocumentCreatedDate.setText(isoDateToRus(document.DateCreated));
            dpDocumentPhone.setText(document.PhoneNumber);
            dpDocumentStatus.setText(statusCodeToString(document.Status));
            dpDocumentStatus.setTextColor(statusCodeToColor(document.Status));
            // Last, first and second name are joined with single spaces; string concatenation
            // turns a null part into the text "null".
            dpDocumentSigner.setText(document.LastName + ' ' + document.FirstName + ' ' + document.SecondName);
            dpDocumentSignedDate.setText(isoDateToRus(document.DateSigned));

            // The signed date is green when it is present and hint-colored otherwise, whatever the
            // status code is.
            if (document.DateSigned != null)
                dpDocumentSignedDate.setTextColor(Globals.attrToColorId(PodpislonDocuments.this, R.attr.darkGreenColor));
            else
                dpDocumentSignedDate.setTextColor(Globals.attrToColorId(PodpislonDocuments.this, com.google.android.material.R.attr.hintTextColor));



            // The path is passed to the system as a URI for any app that can view it; if no
            // installed app can handle that URI, startActivity throws ActivityNotFoundException.
            showDocument.setOnClickListener(clickedView -> {
                Intent browseIntent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse(document.PathToFile));
                startActivity(browseIntent);
            });

            // For statuses of 30 and above the button is both disabled and made fully transparent,
            // so it still takes up its space in the row.
            getSignLink.setEnabled(statusCodeToShowLinkButton(document.Status));
            if (statusCodeToShowLinkButton(document.Status))
                getSignLink.setAlpha(1.0f);
            else getSignLink.setAlpha(0.0f);
            // The lambda captures this document's id and phone number, so the dialog and the
            // request refer to this row even after the view is recycled.
            getSignLink.setOnClickListener(clickedView -> showPreLinkAlert(document.PodpislonDocumentId, document.PhoneNumber));

            return view;
        }
    }

    /**
     * Builds a confirmation dialog that warns the resend can be requested up to 5 times and shows
     * the phone number; only the positive button calls getLink, and the neutral button just closes
     * the dialog.
     */
    private void showPreLinkAlert(int documentId, String phoneNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Повторную отправку можно запросить до 5 раз. " +
                "Сообщение с ссылкой на подпись уже было отправлено на номер " + phoneNumber + " отправитель Podpislon. Прдолжить?");

        builder.setPositiveButton("Получить ссылку", (dialogInterface, i) -> {
            getLink(documentId, phoneNumber);
        });
        builder.setNeutralButton("Отменить", null);
        final AlertDialog dialog = builder.create();
        // The button colors are set in the show listener because AlertDialog.getButton returns the
        // buttons only after the dialog's views exist.
        dialog.setOnShowListener(dialogInterface -> {
            Button bAccept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            bAccept.setTextColor(Globals.attrToColorId(PodpislonDocuments.this, R.attr.textColor));

            Button bClose = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            bClose.setTextColor(Globals.attrToColorId(PodpislonDocuments.this, R.attr.textColor));
        });
        dialog.show();
    }

    /**
     * Sends a POST with only documentId, and the server's plain-text reply decides the outcome:
     * exactly "True" opens a confirmation dialog, and any other text is treated as the resend
     * limit being reached.
     */
    private void getLink(int documentId, String phoneNumber) {
        RequestQueue queue = Volley.newRequestQueue(PodpislonDocuments.this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Globals.MAIN_DOMAIN + "ResendSignLink", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // equals is case-sensitive, so a reply of "true" or "True" with surrounding
                // whitespace goes to the else branch.
                if (response.equals("True")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PodpislonDocuments.this);
                    builder.setMessage("Сообщение со ссылкой отправлено на номер " + phoneNumber + ". Отправитель Podpislon");
                    builder.setPositiveButton("Хорошо", null);
                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(dialogInterface -> {
                        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setTextColor(Globals.attrToColorId(PodpislonDocuments.this, R.attr.textColor));
                    });
                    dialog.show();
                } else {
                    Toast.makeText(PodpislonDocuments.this, "Исчерпан лимит по отправке ссылки", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and HTTP error responses arrive here instead of in onResponse.
                Toast.makeText(PodpislonDocuments.this, "Не удалось отправить запрос, повторите попытку позже", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("documentId", String.valueOf(documentId));

                return params;
            }
        };

        queue.add(stringRequest);
    }
}
