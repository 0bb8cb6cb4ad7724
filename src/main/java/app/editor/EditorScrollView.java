package app.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import app.editor2.SearchableEditText;
import base.HostActivity;
import ru.nortazo.igorsoft.simpleeditorfree.MainActivity;
import ru.nortazo.igorsoft.simpleeditorfree.R;

public class EditorScrollView extends ScrollView {

	//region====== Fields ======

	private final Context context;

	boolean scrollTouchMoved;

	// переменные позиционирования
	float touchStartY, touchEndY;

	// для реализации перехода на строку считываемого блока
	boolean tapPending;  // Флаг ожидания завершения TouchEvent

	// флаг возможности прокрутки
	boolean scrollAvailable, scrollChanged;

	// Слушатель окончания пролистывания
	private ScrollEndListener scrollEndingListener;

	// проверка прокрутки колёсиком мыши
	boolean gestureScrollDirty, scrollDirectionUp;

	// флаг нахождения в конце скрола
	boolean awayFromBottom = true;

	// переменные для скрытия панелей инструментов
	AppBarLayout toolbarLayout = null, toolbarBottomLayout = null;

	// для доступа к объектам активити, установленным в макет
	HostActivity activity = null;

	//endregion

	//<editor-fold desc="Constructors">

	public EditorScrollView(Context context)  {
		super(context);
		this.context = context;
		init();
	}

	//</editor-fold>

	//region====== Methods ======

	private void init(){

		scrollTouchMoved = false;

		tapPending = false;

		// изначально возможность скролла включена
		setScrollAvailable(true);

		setScrollChanged(false);

		// начальные установки переменных позиционирования
		gestureScrollDirty = false;
		touchStartY = 0f;
		touchEndY = 0f;

		// The context must be a HostActivity or null; any other Context type fails this cast.
		this.activity = (HostActivity) context;

		if(activity != null) {
			toolbarLayout = activity.findViewById(R.id.toolbarLayoutActivityMain);
			toolbarBottomLayout = activity.findViewById(R.id.toolbarBottomLayoutActivityMain);
		}
	}

	private void loadPreviousChunk() {

		// адрес макета активити
		final HostActivity activity = this.activity;

		final SearchableEditText editText = (activity != null) ? (SearchableEditText)activity.findViewById(R.id.editText) : null;

		if (editText == null) return;

		if (MainActivity.isBigFile) {

			long startIndexFile = editText.getStartIndexFile();

			if (startIndexFile > 0) {

				// Example: screenFontSize 20 and font size 10 give 30 * 30 * 20 / 10 = 1800 bytes of
				// overlap.
				long chunkLength = 30 * 30 * MainActivity.screenFontSize / editText.getFontSize();

				long startIndex;
				long endIndex = startIndexFile + chunkLength;

				byte[] mbyte;
				// The window ends chunkLength past the current start, so it overlaps the text now
				// shown. Near the file start it becomes the first 40960 or 81920 bytes. Example:
				// start 100000 and chunkLength 1800 give bytes 19880 to 101800.
				if (endIndex - 81920 < 0) {
					if (endIndex - 40960 < 0) {
						mbyte = new byte[40960];
						startIndex = 0;
						endIndex = 40960;
					} else {
						mbyte = new byte[81920];
						startIndex = 0;
						endIndex = 81920;
					}
				} else{
					mbyte = new byte[81920];
					startIndex = endIndex - 81920; // Start (stop) index of following 81920 bytes
				}

				// Формируем строку

				String mystring = "";

				if (new File(MainActivity.filePath).exists()) {
					try (RandomAccessFile raf = new RandomAccessFile(new File(MainActivity.filePath), "r")) {

						raf.seek(startIndex);

						// A file shorter than the buffer makes readFully throw EOFException, an
						// IOException, so only the toast runs and the text stays as it is.
						raf.readFully(mbyte);

						raf.close();

						mystring= new String(mbyte, MainActivity.codePage);

					} catch (IOException e) {
						Toast.makeText(context, context.getText(R.string.msgInfoErrorReadFile), Toast.LENGTH_LONG).show();
					} catch (SecurityException e) {
						Toast.makeText(context, context.getText(R.string.msgInfoErrorPermissionDenied), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(context, context.getText(R.string.msgInfoErrorReadFile), Toast.LENGTH_LONG).show();
				}

				// Loading is blocked before the text is replaced, because the replacement fires
				// onScrollChanged at the top, which would otherwise load again.
				if (!mystring.isEmpty()) {

					// Блокируем обработчик прокрутки
					setScrollAvailable(false);

					editText.setStartIndexFile(startIndex);
					editText.setEndIndexFile(endIndex);

					// Задаём новое значение
					editText.setTextSafely(mystring);

					// When the new window reaches more than chunkLength above the old start, the
					// old text sits near its end, so the view jumps there.
					if ((startIndexFile - startIndex) > chunkLength){
						scrollToLastLine();
					}
				}
			}
		}
	}

	private void scrollToLastLine() {

		View view = getChildAt(getChildCount() - 1);

		if (view != null) {

			int y = view.getBottom();

			int margin = this.getScrollMargin();

			// Division runs first, in int arithmetic. A margin of 300 gives 18000 / 10 = 1800, so
			// the target is 1800 px above the child's bottom. A margin below 30 makes margin / 30
			// zero and throws ArithmeticException.
			int finalDest = ((y - ( 2 * (margin * 30)) / (margin / 30)));

			// The scroll runs 250 ms later, after setScrollAvailable(false) below, so the
			// onScrollChanged calls it causes find loading blocked.
			postDelayed(new Runnable() {
				public void run() {
					smoothScrollTo(0, finalDest);
				}
			}, 250);

			// Блокируем обработчик прокрутки
			setScrollAvailable(false);
		}
	}

	/**
	 * This leaves the view one margin below the top, so onScrollChanged does not see the top edge
	 * and load the previous chunk right away.
	 */
	private void scrollToMargin() {

		final int margin = this.getScrollMargin();

		postDelayed(new Runnable() {
			public void run() {
				smoothScrollTo(0, margin);
			}
		}, 250);

		// Блокируем обработчик прокрутки
		setScrollAvailable(false);
	}

	private int getScrollMargin() {

		// адрес макета активити
		final HostActivity activity = this.activity;

		final SearchableEditText editText = (activity != null) ? (SearchableEditText)activity.findViewById(R.id.editText) : null;

		if (editText == null) return 10 * 30;

		return editText.getFontSize() * 30;
	}

	private void setScrollChanged(boolean chang){

		this.scrollChanged = chang;
	}

	private boolean isScrollChanged() {

		return this.scrollChanged;
	}

	// Слушатель окончания прокрутки
	public interface ScrollEndListener {
		void onScrollEnd();
	}

	public void setScrollEndingListener(ScrollEndListener listener) {
		scrollEndingListener = listener;
	}

	public void loadNextChunk() {

		// адрес макета активити
		final HostActivity activity = this.activity;

		final SearchableEditText editText = (activity != null) ? (SearchableEditText)activity.findViewById(R.id.editText) : null;

		final boolean alive = (activity != null) && (activity.isFinishing() == false);

		if (editText == null) return;

		if(MainActivity.isBigFile && alive) {

			final File myFile = new File(MainActivity.filePath);

			if(myFile.exists()) {

				final long fileSize = myFile.length();
				long endIndexFile = editText.getEndIndexFile();

				if (endIndexFile < fileSize - 1) {

					long chunkLength = 30 * 30 * MainActivity.screenFontSize / editText.getFontSize();

					// The new window starts chunkLength before the current end, overlapping the
					// text now shown. Example: end 100000, chunkLength 1800 and file size 200000
					// give bytes 98200 to 180120.
					long startIndex = endIndexFile - chunkLength;
					long endIndex = startIndex + 81920;
					byte[] mbyte;

					if (endIndex < fileSize - 1){
						mbyte = new byte[81920];
					} else if (startIndex + 40960 < fileSize - 1) {
						mbyte = new byte[81920];
						endIndex = fileSize;
						startIndex = fileSize - 81920;
					} else {
						mbyte = new byte[40960];
						endIndex = fileSize;
						startIndex = fileSize - 40960;
					}

					String mystring = "";

					try (RandomAccessFile raf = new RandomAccessFile(myFile, "r")) {

						raf.seek(startIndex);

						raf.readFully(mbyte);

						raf.close();

						mystring = new String(mbyte, MainActivity.codePage);

					} catch (IOException e) {
						Toast.makeText(context, context.getText(R.string.msgInfoErrorReadFile), Toast.LENGTH_LONG).show();
					} catch (SecurityException e) {
						Toast.makeText(context, context.getText(R.string.msgInfoErrorPermissionDenied), Toast.LENGTH_LONG).show();
					}

					if (!mystring.isEmpty()) {

						// Блокируем обработчик прокрутки
						setScrollAvailable(false);

						editText.setStartIndexFile(startIndex);
						editText.setEndIndexFile(endIndex);

						// Задаём новое значение
						editText.setTextSafely(mystring);

						scrollToMargin();
					}
				}
			} else {
				Toast.makeText(context, context.getText(R.string.msgInfoErrorReadFile), Toast.LENGTH_LONG).show();
			}
		}
	}

	public boolean isScrollAvailable() {
		return this.scrollAvailable;
	}

	public void setScrollAvailable(boolean available) {
		this.scrollAvailable = available;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {

		// A negative VSCROLL value leaves scrollDirectionUp false, which stops onScrollChanged
		// from loading the previous chunk at the top; a positive value allows it. Both directions
		// re-enable loading.
		if (event.getAction() == MotionEvent.ACTION_SCROLL) {

			// prevent onScrollChanged, when mouse scrolling
			if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0) {
				// it's a down scroll:
				gestureScrollDirty = true;
				scrollDirectionUp = false;
				setScrollAvailable(true);
			}
			else if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0) {
				// it's an up scroll:
				gestureScrollDirty = true;
				scrollDirectionUp = true;
				setScrollAvailable(true);
			}
		}

		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setScrollChanged(false);
			touchStartY = event.getY();
			tapPending = true;  // Помечаем TouchEvent
		}

		// Any touch clears the wheel marker, so a drag at the top is not blocked by an earlier
		// wheel direction.
		gestureScrollDirty = false;

		// Taps and long presses go to the child editor, and a drag is taken over by the scroll
		// view. While the panels are hidden every touch stays here, so a tap brings them back.
		boolean panelsHidden = MainActivity.hidePanels && toolbarLayout != null && toolbarLayout.getVisibility() == View.GONE;
		return super.onInterceptTouchEvent(event) || panelsHidden;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		super.onScrollChanged(l, t, oldl, oldt);

		setScrollChanged(true);

		final View child = getChildAt(getChildCount() - 1);

		if (child != null) {
			// awayFromBottom arms the listener, so onScrollEnd fires once per arrival rather than
			// on every scroll step there.
			if (child.getBottom() - (getHeight() + getScrollY()) <= 0) {
				if(awayFromBottom) {
					awayFromBottom = false;
					if (scrollEndingListener != null) {
						scrollEndingListener.onScrollEnd();
					}
				}
			}
			else {
				awayFromBottom = true;
			}
		}

		// Loading is blocked before the load, so the text replacement cannot re-enter here.
		if ((this.isScrollAvailable()) && !canScrollVertically(-1) && (!gestureScrollDirty || scrollDirectionUp)) {
			// Блокируем обработчик прокрутки
			setScrollAvailable(false);

			loadPreviousChunk();
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		super.onTouchEvent(event);

		switch (action){
			case MotionEvent.ACTION_UP:

				// адрес макета активити
				final HostActivity activity = this.activity;

				final SearchableEditText editText = (activity != null) ? (SearchableEditText) activity.findViewById(R.id.editText) : null;

				// A drag that ends at its starting Y keeps tapPending and is handled as a tap
				// below.
				if (scrollTouchMoved) {

					scrollTouchMoved = false;

					touchEndY = event.getY();

					setScrollAvailable(true);

					// No scroll change during the drag means the content was already at an edge. A
					// finger moving down loads the previous chunk; moving up loads the next chunk
					// while data remains.
					if (!isScrollChanged() && isScrollAvailable() && (editText != null)) {

						// Определяем направление прокрутки
						if (touchStartY < touchEndY) {

							if (!canScrollVertically(-1) && (editText.getStartIndexFile() > 0)) {

								// Блокируем обработчик прокрутки
								setScrollAvailable(false);

								loadPreviousChunk();
							}
						} else if (touchStartY > touchEndY) {

							if (!canScrollVertically(1) && editText.getEndIndexFile() < editText.getEndFile() - 1) {

								// Блокируем обработчик прокрутки
								setScrollAvailable(false);

								loadNextChunk();
							}
						}
					}

					// Если был TouchEvent на экране, то он был скроллом (или выделением текста)
					if (tapPending && touchStartY != touchEndY) {
						// Сбрасываем флаг ожидания TouchEvent
						tapPending = false;

						if (MainActivity.hidePanels && editText != null && editText.getText() != null && !editText.getText().toString().isEmpty()) {

							editText.clearFocus();

							// Скрываем макет
							if (toolbarLayout != null && toolbarLayout.getVisibility() == View.VISIBLE) {
								toolbarLayout.setVisibility(View.GONE);
							}

							if (toolbarBottomLayout == null && activity != null) {
								toolbarBottomLayout = activity.findViewById(R.id.toolbarBottomLayoutActivityMain);
							}

							if (toolbarBottomLayout != null && toolbarBottomLayout.getVisibility() == View.VISIBLE) {
								toolbarBottomLayout.setVisibility(View.GONE);
							}
						}
					}
				}

                // Если был TouchEvent на экране, то он был тапом
                if (tapPending) {
                    // Сбрасываем флаг ожидания TouchEvent
                    tapPending = false;

					if (MainActivity.hidePanels && editText != null && editText.getText() != null && !editText.getText().toString().isEmpty()) {

						editText.clearFocus();

						// Показываем макет
						boolean hasChanged = false;

						if (toolbarLayout != null && toolbarLayout.getVisibility() == View.GONE) {
							toolbarLayout.setVisibility(View.VISIBLE);

							hasChanged = true;
						}

						if (toolbarBottomLayout == null && activity != null) {
							toolbarBottomLayout = activity.findViewById(R.id.toolbarBottomLayoutActivityMain);
						}

						if (toolbarBottomLayout != null && toolbarBottomLayout.getVisibility() == View.GONE) {
							toolbarBottomLayout.setVisibility(View.VISIBLE);

							hasChanged = true;
						}

						// Делаем перемещение на строку файла
						if (hasChanged) {
							float y = (float) this.getScrollY();

							int line = Math.round(y / (float) editText.getLineHeight());

							int offset = editText.getLayout().getLineStart(line);

							// Перемещаем курсор в EditText
							if (offset < editText.getText().toString().length()) {
								editText.setSelection(offset);
							}
						}
                    }
                }
				break;

			case MotionEvent.ACTION_MOVE:

				scrollTouchMoved = true;
				break;
		}

		// Returning true keeps the rest of the gesture coming here.
		return true;
    }

	//</editor-fold>
}
