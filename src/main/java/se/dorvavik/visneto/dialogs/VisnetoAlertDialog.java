/*
 * Fluent wrapper that collects a title, a message, at most one positive, neutral and negative
 * button, and any number of list items, then turns them into a platform AlertDialog in show().
 * Resource ids are resolved to text through the context as each with-method is called, so the
 * context must be usable at that point. Setting the same standard button again replaces it, while
 * withButton appends. Each show() call builds and displays a new dialog from the current settings.
 */
package se.dorvavik.visneto.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class VisnetoAlertDialog
{
    /**
     * Pairs a label with an optional callback; a null callback still gives a visible button or
     * item that runs nothing when clicked.
     */
    private static class ButtonHandler
    {
        private String text;
        private final ClickListener clickListener;

        public ButtonHandler(String text, ClickListener clickListener)
        {
            this.text = text;
            this.clickListener = clickListener;
        }
    }

    public interface ClickListener
    {
        void onClick();
    }

    private ButtonHandler positiveButtonHandler;
    private ButtonHandler neutralButtonHandler;
    private ButtonHandler negativeButtonHandler;
    /**
     * Shown as a list of items in insertion order; duplicates are kept.
     */
    private List<ButtonHandler> buttonHandlers = new ArrayList<>();
    private String title;
    private String message;
    private final Context context;

    public VisnetoAlertDialog(Context context)
    {
        this.context = context;
    }

    public VisnetoAlertDialog withTitle(String title)
    {
        this.title = title;
        return this;
    }

    public VisnetoAlertDialog withTitle(int resourceId)
    {
        this.title = stringify(resourceId);
        return this;
    }

    public VisnetoAlertDialog withMessage(String message)
    {
        this.message = message;
        return this;
    }


    public VisnetoAlertDialog withMessage(int resourceId)
    {
        this.message = stringify(resourceId);
        return this;
    }


    public VisnetoAlertDialog withPositiveButton(int resourceId, ClickListener clickListener)
    {
        positiveButtonHandler = new ButtonHandler(stringify(resourceId), clickListener);
        return this;
    }

    public VisnetoAlertDialog withNeutralButton(int resourceId, ClickListener clickListener)
    {
        neutralButtonHandler = new ButtonHandler(stringify(resourceId), clickListener);
        return this;
    }

    public VisnetoAlertDialog withNegativeButton(int resourceId, ClickListener clickListener)
    {
        negativeButtonHandler = new ButtonHandler(stringify(resourceId), clickListener);
        return this;
    }

    public VisnetoAlertDialog withButton(int resourceId, ClickListener clickListener)
    {
        buttonHandlers.add(new ButtonHandler(stringify(resourceId), clickListener));
        return this;
    }

    private String stringify(int id)
    {
        // A missing resource id makes the platform throw here, during the with-call, rather than
        // later in show().
        return String.valueOf(context.getResources().getText(id));
    }

    public void show()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(notEmpty(title))
        {
            TextView titleView = new TextView(context);
            // The message is folded into the custom title after "title:  ". Without a title the
            // message is the dialog's own message.
            titleView.setText(notEmpty(message) ? title + ":  " + message : title);
            // Title text is 24 dip, with 10 pixels of padding on each side.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            titleView.setPadding(10, 10, 10, 10);
            builder.setCustomTitle(titleView);
        }
        else if (notEmpty(message))
        {
            builder.setMessage(message);
        }

        // Standard buttons are added only when their label is non-null and non-empty; a handler
        // with an empty label is dropped together with its callback.
        if (notEmpty(negativeButtonHandler))
        {
            builder.setNegativeButton(negativeButtonHandler.text, createListener(negativeButtonHandler));
        }

        if (notEmpty(positiveButtonHandler))
        {
            builder.setPositiveButton(positiveButtonHandler.text, createListener(positiveButtonHandler));
        }

        if (notEmpty(neutralButtonHandler))
        {
            builder.setNeutralButton(neutralButtonHandler.text, createListener(neutralButtonHandler));
        }

        if (notEmpty(buttonHandlers))
        {
            List<String> buttons = new ArrayList<>();
            for (ButtonHandler buttonHandler : buttonHandlers)
            {
                buttons.add(buttonHandler.text);
            }

            // The labels array is built from buttonHandlers in the same order, so the clicked
            // index i below picks the matching handler.
            builder.setItems(buttons.toArray(new CharSequence[buttons.size()]), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    ClickListener listener = buttonHandlers.get(i).clickListener;
                    if(listener != null)
                    {
                        listener.onClick();
                    }
                }
            });
        }

        builder.show();
    }

    private boolean notEmpty(List<ButtonHandler> buttonHandlers)
    {
        return buttonHandlers != null && !buttonHandlers.isEmpty();
    }

    private DialogInterface.OnClickListener createListener(ButtonHandler handler)
    {
        // With no callback the builder gets a null listener, but the button is still added.
        if(handler.clickListener == null)
        {
            return null;
        }

        return new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                handler.clickListener.onClick();
            }
        };
    }

    private boolean notEmpty(String str)
    {
        return str != null && !str.isEmpty();
    }

    private boolean notEmpty(ButtonHandler buttonHandler)
    {
        return buttonHandler != null && buttonHandler.text != null && !buttonHandler.text.isEmpty();
    }
}
