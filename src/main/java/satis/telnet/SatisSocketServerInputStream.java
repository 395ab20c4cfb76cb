package satis.telnet;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedInt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Нить, читающая входной поток сокета в буфер и периодически отправляющая пинги.
 * 
 * 
 */
public class SatisSocketServerInputStream extends Thread {

	//Стандартный входного потока
	InputStream in = null;
	//Буфер, для хранения входного байт
	volatile ArrayBlockingQueue<Object> queue = null;
	//Исключение чтения, передаваемое пользователю при следующем read().
	SatisSocketException exception = null;
	// Пинг считается время без ответа.
	SynchronizedInt pingCount = new SynchronizedInt(0);
	//Пинг тайм-аута таймер.
	Timer timerPing;
	/**
	 * Key into SatisSocketStorage. A ping timeout closes every resource stored under this id.
	 */
	Long id = null;

	/**
	 * Pings are scheduled here, not in openStream, so they run even with no stream attached: first
	 * after 60000 ms, then every 30000 ms. The queue holds at most 100 items, shared by read bytes
	 * (Integer) and TelnetPing markers, which is why read() returns Object.
	 */
	public SatisSocketServerInputStream(Long id) throws SatisSocketException {
		this.id = id;
		//Создать буфер ответ
		queue = new ArrayBlockingQueue<Object>(100);
		exception = null;
		//Создание таймер Ping-Task.
		timerPing = new Timer("TelnetPingTask");
		// Запуск Ping. По умолчанию одна минута. 30seconds интервалы.
		timerPing.scheduleAtFixedRate(new SatisSocketServerInputStream.PingTask(), 60000L, 30000L);

	}

	//Подключение потока.
	public void openStream(InputStream in) {
		// Only the first call while not running attaches the stream and starts the thread. Later
		// calls keep the first stream.
		if (!isRunnig && getState() == Thread.State.NEW) {
			this.in = in;
			isRunnig = true;
			start();
		}
	}

	// Выполнить нить, если поток открыт.
	volatile boolean isRunnig = false;
	//Если наблюдается не удалось устранить и вернуть соответствующее исключение пользователю
	volatile boolean isException = false;

	/*
	 *
	 * Отправить пинг на клиент через определенное время.
	 */
	private class PingTask extends TimerTask {
		public void run() {
			// The count rises once per tick and only doPong clears it. Without pongs, ticks at 60,
			// 90, 120, 150 and 180 s raise it to 5, and the tick at 210 s closes the socket.
			int i = pingCount.get();
			System.out.println("cur ping count " + i);
			// After 5 retries, close the socket.
			if (i > 4) {
				System.out.println("**********************************");
				System.out.println("telnet socket closed");
				System.out.println("**********************************");
				closeSocket();
				return;
			}
			doPing();
		}
	}

	//Закрыть сокет в случае, если клиентская не отвечает.
	private void closeSocket() {
		//Полностью закрыть соединение
		SatisSocketStorage.closeSocket(id);
	}

	//Сбросить счётчик пингов после ответа клиента.
	public void doPong() {
		pingCount.set(0);
	}

	private void doPing() {
		// Counted before the offer, so a ping dropped after the 10-second offer timeout still
		// counts as unanswered.
		pingCount.increment();
		try {
			//Пинг. Если буфер заполнен, ждать до 10 секунд.
			queue.offer(new TelnetPing(), 10, TimeUnit.SECONDS);

		} catch(InterruptedException e) {
		e.printStackTrace();
		} 

	}
	/* Нить нить бесконечным циклом, чтобы постоянно читать с входного потока.
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		while (isRunnig) {
			if (!isException) {
				try {
					// Blocks until a byte arrives. The value, including -1 at end of stream, is
					// queued as is.
					int b = in.read();				
					try {
						// Retries every 10 seconds while the queue is full, so a slow consumer
						// stalls reading instead of losing bytes. Stops retrying once closed or an
						// error is set.
						Integer b1 = new Integer(b);
						ArrayBlockingQueue<Object> q = queue;
						while(isRunnig && !isException && q != null && !q.offer(b1, 10, TimeUnit.SECONDS) );
					} catch(InterruptedException e) {
						e.printStackTrace();
					} 
					
				} catch (IOException e) {
					// Kept for the next read() to throw once. Until then the loop only sleeps in
					// 100 ms steps, then resumes reading.
					exception = new SatisSocketException(
							"input stream error", e);
					//Установить флаг исключения.
					isException = true;
				}
			} else {
				try {
					Thread.currentThread().sleep(100);
				} catch (InterruptedException e) {
				} // wait for main Thread to remove exception
			}

		}
		System.out.println("server thread stop");
	}

	public Object read() throws SatisSocketException {
		// A stored error is thrown before any queued items are returned.
		if (isException) {
			isException = false;
			throw exception;
		}
		
		try {
			ArrayBlockingQueue<Object> q = queue;
			if (q == null)
				return null;
		
			// Waits up to 500 ms. Null means nothing arrived, and is also returned after close()
			// or on interrupt.
			return q.poll(500, TimeUnit.MILLISECONDS);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int available() throws SatisSocketException {
		try {
			// Queued items, pings included, plus bytes not yet taken from the stream.
			return queue.size() + in.available();
		} catch (IOException e) {
			throw new SatisSocketException("input stream error", e);
		}
	}

	// Выпустить все даннае, связанные с объектом.
	public void close() throws SatisSocketException {
		// Stopping the flag and timer first keeps new bytes and pings out. The interrupt wakes a
		// blocked offer or sleep.
		isRunnig = false;
		timerPing.cancel();
		timerPing = null;
		// Ensure thread terminated.
		this.interrupt();
		queue.clear();
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
			throw new SatisSocketException("input stream error", e);
		}
	    queue = null;
	}

	// Закрыть входной поток.
	public void closeStream() throws SatisSocketException {
		// Unlike close(), keeps the timer and the queue, so pings continue and queued items stay
		// readable.
		isRunnig = false;
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
			throw new SatisSocketException("input stream error", e);
		}
	}

	//Установить пометку.
	public void mark(int readlimit) {
		in.mark(readlimit);
	}

	//Может ли входной поток поддерживать методы mark и reset.
	public boolean markSupported() {
		return in.markSupported();
	}

	// Очистить буфер и вернуть поток к пометке.
	public void reset() throws SatisSocketException {
		try {
			// Clearing drops bytes already taken from the stream, along with any pings.
			queue.clear();
			in.reset();
		} catch (IOException e) {
			throw new SatisSocketException("input stream error", e);
		}
	}

	//Пропустить символы ввода.
	public long skip(long n) throws SatisSocketException {
		try {
			// Skips in the underlying stream only. Items already queued are not skipped.
			return in.skip(n);
		} catch (IOException e) {
			throw new SatisSocketException("input stream error", e);
		}
	}

}
